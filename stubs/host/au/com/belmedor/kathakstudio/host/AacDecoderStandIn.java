/*
 * The device's AAC decoder, for Robolectric, whose MediaCodec has none: a codec for
 * ShadowMediaCodec that decodes the ADTS stream for real by handing each frame on to jcodec's AAC
 * decoder, writing 16-bit PCM.
 */
package au.com.belmedor.kathakstudio.host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.aac.ADTSParser;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public class AacDecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private byte[] pending = new byte[0];
    private AACDecoder decoder;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        pending = new byte[0];
        decoder = null;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] joined = new byte[pending.length + in.remaining()];
        System.arraycopy(pending, 0, joined, 0, pending.length);
        in.get(joined, pending.length, joined.length - pending.length);
        int start = 0;
        try {
            while (joined.length - start >= 7) {
                ADTSParser.Header header = ADTSParser.read(ByteBuffer.wrap(joined, start, joined.length - start));
                if (header == null || header.getSize() <= 0 || joined.length - start < header.getSize()) break;
                ByteBuffer frame = ByteBuffer.wrap(joined, start, header.getSize()).slice();
                if (decoder == null) decoder = new AACDecoder(frame.duplicate());
                out.put(decoder.decodeFrame(frame, null).getData());
                start += header.getSize();
            }
        } catch (Exception e) {
            throw new IllegalStateException("AAC decoding failed", e);
        }
        pending = new byte[joined.length - start];
        System.arraycopy(joined, start, pending, 0, pending.length);
    }
}
