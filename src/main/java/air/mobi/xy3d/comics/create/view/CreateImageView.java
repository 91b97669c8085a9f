package air.mobi.xy3d.comics.create.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the avatar being edited. AvatarMgr sets the rendered bitmap into it, and its laid-out size
 * becomes CommicApplication.AvatarWidth/AvatarHeight.
 */
public class CreateImageView extends ImageView {

    public CreateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
