package com.galterex.byapps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The app's message dialog: title, message (with its text gravity), an optional picture from a
 * URL and one or two buttons. The buttons only call their listeners, which dismiss the dialog,
 * so it is not cancelable with Back.
 */
public class MessageDialog extends Dialog {

    /** Two buttons, no picture. */
    public MessageDialog(Context context, String title, String message, int gravity, String button1, String button2,
                         View.OnClickListener listener1, View.OnClickListener listener2) {
        this(context, title, message, "", gravity, button1, button2, listener1, listener2);
    }

    /** One button, optional picture. */
    public MessageDialog(Context context, String title, String message, String imageUrl, int gravity, String button1,
                         View.OnClickListener listener1) {
        this(context, title, message, imageUrl, gravity, button1, null, listener1, null);
    }

    /** Optional picture, one button when button2 is null, otherwise two. */
    public MessageDialog(Context context, String title, String message, String imageUrl, int gravity, String button1,
                         String button2, View.OnClickListener listener1, View.OnClickListener listener2) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(false);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        TextView messageView = (TextView) findViewById(R.id.dialog_message);
        messageView.setText(message);
        messageView.setGravity(gravity);

        if (imageUrl != null && !imageUrl.equals("")) {
            NetworkImageView imageView = (NetworkImageView) findViewById(R.id.dialog_image);
            imageView.setImageUrl(imageUrl, VolleyQueue.getInstance(context).getImageLoader());
            imageView.setVisibility(View.VISIBLE);
        }

        Button firstButton = (Button) findViewById(R.id.dialog_button1);
        firstButton.setText(button1);
        firstButton.setOnClickListener(listener1);

        Button secondButton = (Button) findViewById(R.id.dialog_button2);
        if (button2 == null) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(button2);
            secondButton.setOnClickListener(listener2);
        }
    }
}
