/*
 * Per-frame record handed from DrawComicProxy to ComicDrawConcrete: a draw state (one of
 * DrawComicProxy's DRAW_ constants) and the render entity to paint. clear drops the entity and
 * bitmap references but keeps the state.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.render.entity.IRenderEntity;

import android.graphics.Bitmap;

public class ComicDrawItem {

	private int state;
	private IRenderEntity renderComicBase;
	private Bitmap mBgBitmap;
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public Bitmap getmBgBitmap() {
		return mBgBitmap;
	}
	public void setmBgBitmap(Bitmap mBgBitmap) {
		this.mBgBitmap = mBgBitmap;
	}
	public void clear(){
		this.mBgBitmap = null;
		this.renderComicBase = null;
	}
	
	public IRenderEntity getRenderComicBase() {
		return renderComicBase;
	}
	public void setRenderComicBase(IRenderEntity renderComicBase) {
		this.renderComicBase = renderComicBase;
	}
	
	
}
