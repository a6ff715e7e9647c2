/*
 * Puts the artist_credit string into the artist text view when the screen is created.
 */
package au.com.belmedor.kathakstudio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Credits the artist of the catalogue's recordings.
 */
public class ArtistActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);
        ((TextView) findViewById(R.id.artistText)).setText(R.string.artist_credit);
    }
}
