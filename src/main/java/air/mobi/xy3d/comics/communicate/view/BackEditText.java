package air.mobi.xy3d.comics.communicate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the Back key while the soft keyboard is up, so the input dialog can close
 * together with the keyboard.
 */
public class BackEditText extends EditText {
    private InputDialog.IEditListener mListener;

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(InputDialog.IEditListener l) {
        mListener = l;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.onKeyBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
