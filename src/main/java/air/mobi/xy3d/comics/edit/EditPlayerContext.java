/*
 * Holds one player's editing state and orders players by the dist field, so a sorted list starts
 * with the player nearest the touch.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.comics.WeComicsAvatar;

import android.graphics.Bitmap;

public class EditPlayerContext implements Comparable<EditPlayerContext> {

    public int index;// 游戏玩家ID
    public int playerEmotionId;// 游戏玩家头顶的表情ID
    public float dist;// 用户触摸位置距离游戏人物的距离
    public boolean needRefresh;// 该角色上头的表情动画是否需要刷新
    public boolean isSelected;// 该角色是否被选中
    public WeComicsAvatar comicAvatar;
    public Bitmap avatarTestIntersectImg;

    public EditPlayerContext() {
    }

    @Override
    public int compareTo(EditPlayerContext another) {
        // Ascending by dist, so for example 3.0 sorts before 5.0; a NaN dist compares equal to
        // every value here.
        return dist > another.dist ? 1
                : dist < another.dist ? -1 : 0;
    }
}
