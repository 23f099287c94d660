/*
 * Shows one of several import instructions, chosen by the "position" extra, which selects the
 * title and what is displayed. Position 0 shows a server panel and runs an AndServer web server on
 * port 8080, after handing the album to UploadManager. Positions 2 to 4 show an icon. The server
 * starts on a background thread, is toggled by the server button, and is shut down both on back
 * and in onDestroy. The show and update methods refresh the address text and the button for the
 * running and stopped states.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.constraint.ConstraintLayout;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.web.UploadManager;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.util.concurrent.TimeUnit;

public class ImportAudioDescActivity extends AppCompatActivity implements View.OnClickListener {
    private String[] titles;
    private ImageButton backButton;
    private TextView titleText;
    private int position;
    private ImageView iconImage;
    private ConstraintLayout serverPanel;
    private TextView serverButton, addressText;
    /**
     * Starts true because onCreate launches the server at once for position 0. Each server button
     * press flips it and starts or stops the server to match.
     */
    private boolean serverRunning = true;
    private PlayAlbum album;
    private Server server;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_import_audio_desc);

        // Indexed by position, so only 0 to 4 are valid. The entry at 1 is empty, and that case
        // adds nothing to the screen.
        titles = new String[]{getString(R.string.desc_reciting_desc_title), "",
                getString(R.string.desc_app_title), getString(R.string.desc_windows_title), getString(R.string.desc_mac_title)};

        position = getIntent().getIntExtra("position", 0);
        album = (PlayAlbum) getIntent().getParcelableExtra("data");

        backButton = (ImageButton) findViewById(R.id.import_desc_back_button);
        titleText = (TextView) findViewById(R.id.import_desc_title);
        titleText.setText(titles[position]);
        titleText.setTextSize(17);

        Button helpButton = (Button) findViewById(R.id.import_desc_help_button);
        helpButton.setVisibility(View.GONE);

        backButton.setOnClickListener(this);

        iconImage = (ImageView) findViewById(R.id.desc_image);

        serverPanel = (ConstraintLayout) findViewById(R.id.server_panel);
        serverButton = (TextView) findViewById(R.id.server_button);
        addressText = (TextView) findViewById(R.id.server_address);

        switch (position) {
            case 0:
                serverPanel.setVisibility(View.VISIBLE);
                serverButton.setOnClickListener(this);

                // The server is built here but started on a new thread below, keeping startup off
                // the UI thread.
                server = AndServer.webServer(this)
                        .port(8080)
                        .timeout(30, TimeUnit.SECONDS)
                        .listener(new ServerStatusListener(this))
                        .build();

                // The album is set on UploadManager before the server starts.
                UploadManager.getInstance().setAlbum(album);

                if (server != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startServer(ImportAudioDescActivity.this);
                        }
                    }).start();
                }

                break;
            case 1:
                break;
            case 2:
                iconImage.setVisibility(View.VISIBLE);
                iconImage.setImageResource(R.drawable.ic_app);
                break;
            case 3:
                iconImage.setVisibility(View.VISIBLE);
                iconImage.setImageResource(R.drawable.ic_windows_app);
                break;
            case 4:
                iconImage.setVisibility(View.VISIBLE);
                iconImage.setImageResource(R.drawable.ic_mac_app);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.import_desc_back_button:
                if (server != null) {
                    server.shutdown();
                }
                this.finish();
                break;
            case R.id.server_button:
                // XOR with true flips the flag: true becomes false and the server stops; false
                // becomes true and a new thread starts it again.
                serverRunning ^= true;

                if (server != null) {
                    if (serverRunning) {
                        if (server != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    startServer(ImportAudioDescActivity.this);
                                }
                            }).start();
                        }
                    } else {
                        server.shutdown();
                    }
                }
                break;
        }
    }

    /**
     * Static helper taking the activity, so the Runnables can call startup on its server field.
     */
    public static void startServer(ImportAudioDescActivity activity) {
        activity.server.startup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The server also shuts down here, so it stops even when the page is left without the back
        // button.
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Shows the server address and the running state.
     */
    public void showAddress(String address) {
        // The shown port is fixed to the 8080 used when building the server. Like the other view
        // updates below, call this on the UI thread.
        addressText.setText("http://" + address + ":8080");
        serverButton.setText(R.string.stop);
        serverButton.setBackgroundResource(R.drawable.button_style_green);
    }

    /**
     * Shows the state after the server has stopped.
     */
    public void showServerStopped() {
        serverButton.setText(R.string.start);
        serverButton.setBackgroundResource(R.drawable.button_style);
        addressText.setText(R.string.water_net_tip);
    }

    /**
     * Makes the same view changes as showAddress, but takes the activity as a parameter so static
     * callers can use it.
     */
    static void updateAddressText(ImportAudioDescActivity host, String hostAddress) {
        host.addressText.setText("http://" + hostAddress + ":8080");
        host.serverButton.setText(R.string.stop);
        host.serverButton.setBackgroundResource(R.drawable.button_style_green);
    }

    /**
     * Makes the same view changes as showServerStopped, with the activity passed in explicitly.
     */
    static void showStoppedStatus(ImportAudioDescActivity activity) {
        activity.serverButton.setText(R.string.start);
        activity.serverButton.setBackgroundResource(R.drawable.button_style);
        activity.addressText.setText(R.string.water_net_tip);
    }
}
