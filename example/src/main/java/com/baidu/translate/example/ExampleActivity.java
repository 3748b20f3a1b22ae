/*
 * Builds a Chinese-to-English speech translation screen entirely in code. The client is configured
 * with partial callbacks on and setAutoPlayTts(false), then created in onCreate and released in
 * onDestroy. The Start, Stop and Play buttons call the client directly, and every recognition
 * callback and every play result is appended as one line to a TextView.
 */
package com.baidu.translate.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.translate.asr.OnRecognizeListener;
import com.baidu.translate.asr.TransAsrClient;
import com.baidu.translate.asr.TransAsrConfig;
import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.data.RecognitionResult;

/**
 * Speak Chinese, read and hear it in English: start, stop, play, and one line per callback.
 */
public class ExampleActivity extends Activity implements OnRecognizeListener {

    /**
     * The buttons and text view are package-private so that ExampleLauncher can click the buttons
     * and read the text.
     */
    Button start;
    Button stop;
    Button play;
    TextView text;
    private TransAsrClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransAsrConfig config = new TransAsrConfig("your-app-id", "your-secret-key");
        config.setPartialCallbackEnabled(true);
        config.setAutoPlayTts(false);
        client = new TransAsrClient(this, config);
        client.setRecognizeListener(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        start = button(layout, "Start", v -> client.startRecognize(Language.Chinese, Language.English));
        stop = button(layout, "Stop", v -> client.stopRecognize());
        // Shows whatever client.play returns, so the line reads "play: " followed by that value.
        play = button(layout, "Play", v -> show("play: " + client.play()));
        text = new TextView(this);
        layout.addView(text);
        setContentView(layout);
    }

    private Button button(LinearLayout layout, String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        layout.addView(button);
        return button;
    }

    @Override
    public void onRecognized(int resultType, RecognitionResult result) {
        // Type 1 is shown as a partial result without any error check. Any other type counts as
        // final: it is shown as an error when getError is nonzero, otherwise as the recognised
        // text with its translation.
        if (resultType == 1) {
            show("partial: " + result.getAsrResult());
        } else if (result.getError() != 0) {
            show("error " + result.getError() + ": " + result.getErrorMsg());
        } else {
            show("result: " + result.getAsrResult() + " -> " + result.getTransResult());
        }
    }

    private void show(String line) {
        // Appends instead of replacing, so the text keeps every line and ExampleLauncher can find
        // new lines by counting them.
        text.append(line + "\n");
    }

    @Override
    protected void onDestroy() {
        client.release();
        super.onDestroy();
    }
}
