/*
 * The host's part of a device, on Robolectric: what a device would give the app and Robolectric
 * does not. The package's own signing certificate (not the one in the code), the platform's AAC
 * decoder for each bundled .aac asset, the store's billing service (the stand-in) and the route to
 * the trial server (the stand-in). The audio output is ShadowAudioOutput.
 */
package au.com.belmedor.kathakstudio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.os.IBinder;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;

public class DeviceHost {
    static final String AAC = "audio/mp4a-latm";

    public static void install(Application app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = app.getAssets();
        for (String name : assets.list("")) {
            if (!name.endsWith(".aac")) continue;
            AssetFileDescriptor afd = assets.openFd(name);
            byte[] bytes;
            try (InputStream in = afd.createInputStream()) {
                bytes = in.readNBytes((int) afd.getLength());
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaFormat.createAudioFormat(AAC, 44100, 1), bytes);
            afd.close();
        }
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(2048, 512 * 1024, new AacDecoderStandIn()));
        bindBillingService(app, new BillingServiceStandIn());
        TrialServerStandIn.start();
    }

    /** Makes the store's billing intent bind to the given service. */
    public static void bindBillingService(Application app, IBinder service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "BillingService"), service);
    }
}
