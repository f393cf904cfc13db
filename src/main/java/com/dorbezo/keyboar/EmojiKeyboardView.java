package com.dorbezo.keyboar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class EmojiKeyboardView extends KeyboardView {
    private float emojiTextSize = 35f;

    public EmojiKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        paint.setTextSize(emojiTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // Only keys whose first code is above 128000 are drawn again here, on top of the
            // default rendering, with a centred paint of emojiTextSize pixels (35 by default).
            if (key.label != null && key.codes[0] > 128000) { // Emoji Unicodes > 128000
                String emoji = key.label.toString();
                float x = key.x + (key.width / 2);
                // Text is placed by its baseline, so adding 15 lowers the glyph toward the
                // vertical middle of the key.
                float y = key.y + (key.height / 2) + 15;
                canvas.drawText(emoji, x, y, paint);
            }
        }
    }

    public void setEmojiTextSize(float size) {
        this.emojiTextSize = size;
        invalidate(); // Redraw the view
    }
}
