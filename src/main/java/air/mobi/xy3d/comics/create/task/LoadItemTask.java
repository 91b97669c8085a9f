/*
 * Builds the option list for one avatar-editor tab off the UI thread and streams each option to
 * the UI through a Handler. runTask first posts message 1, then loads the tab's color table and
 * posts each of its rows as message 16. It then reads the tab's own CSV table, filters rows by
 * availability and the current avatar's sex, attaches an icon, posts each kept item as message 2,
 * and ends with message 3. hasAddForbidItem is shared by the two forbid helpers, so at most one
 * forbid entry is posted per task.
 */
package air.mobi.xy3d.comics.create.task;

import air.mobi.xy3d.comics.create.view.CreaeteConstants;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceBitmapMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import java.util.List;

public class LoadItemTask extends BaseTask
{

	public static final String TAG = LoadItemTask.class.getSimpleName();

	/**
	 * The tab whose name picks the item table and whose color field names the color table.
	 */
	private TabItem tabItem;

	private Handler mHandler;

	/**
	 * Set once a forbid entry has been posted; addForbidItem checks it so a second one is never
	 * posted.
	 */
	private boolean hasAddForbidItem;

	public LoadItemTask(TabItem tabItem, Handler handler)
	{
		this.tabItem = tabItem;

		mHandler = handler;

		hasAddForbidItem = false;
	}

	@Override
	public boolean runTask()
	{

		// Message 1 goes out before any loading; if the item table below is missing or empty, the
		// task returns false without ever sending message 3.
		mHandler.sendMessage(mHandler.obtainMessage(1));
		//load color first
		loadColor();

		// The item table path comes from the tab name, e.g. a tab named brow reads
		// builder/table/brow.csv.
		String colorPath = "builder/table/" + tabItem.getName() + ".csv";
		LogHelper.i(TAG, "performTabClick: " + colorPath);
		List<String[]> rCSV = ResourceUtil.parseCSV(colorPath);

		if (null == rCSV || rCSV.size() == 0)
		{
			return false;
		}

		// gender stays -1 when there is no avatar buffer, so then only rows whose sex is 0 (or -1)
		// pass the filter below.
		int gender = -1;
		AvatarData avatarData = AvatarDataMgr.getInstance().getAvatarDataBuffer();
		if (null != avatarData)
		{
			gender = avatarData.getBody().getSex();
		}

		// rows 0-2 are header rows, row 2 holds the property names
		for (int i = 3; i < rCSV.size(); i++)
		{
			SelectItem selectItem = new SelectItem();
			// Row 2 supplies the property name for each column; every data row needs at least as
			// many cells as row 0, or indexing throws ArrayIndexOutOfBoundsException.
			for (int j = 0; j < rCSV.get(0).length; j++)
			{
				selectItem.setProperty(rCSV.get(2)[j], rCSV.get(i)[j]);
			}

			//如果不可用，或者不符合性别要求则过滤掉
			if (selectItem.getIsuse() == 0 || !(selectItem.getSex() == 0 || selectItem.getSex() == gender))
			{
				continue; //过滤掉不可用的项
			}

			// On the male and female tabs the first data row (index 3) becomes a photo-model entry
			// of SELECTITEM_TYPE1 instead of using its own icon; if that row was already filtered
			// out above, no photo-model entry appears.
			if (i == 3)
			{
				if (tabItem.getName().equalsIgnoreCase("male") || tabItem.getName().equalsIgnoreCase("female"))
				{
					selectItem.setSelectType(CreaeteConstants.SELECTITEM_TYPE1);
					Bitmap icon = ResourceUtil.getBitmapByDpi("photomodel.png");
					if (icon != null)
					{//如果没有这个文件，就不显示这个item
						selectItem.setBitmap(icon);
						mHandler.sendMessage(mHandler.obtainMessage(2, selectItem));
					}
					continue;
				}

			}

			Bitmap icon;
			// Male and female tabs load icons from ComicImgs/And, other tabs from builder/icons,
			// both keyed as pngName/texName.png, e.g. pngName brow and texName b1 give
			// builder/icons/brow/b1.png.
			if (tabItem.getName().equalsIgnoreCase("male") || tabItem.getName().equalsIgnoreCase("female"))
			{
				icon = ResourceUtil.getBitmapByDpi("ComicImgs/And/" + selectItem.getPngName() + "/" + selectItem.getTexName() + ".png");
			}
			else
			{
				icon = ResourceUtil.getBitmapByDpi("builder/icons/" + selectItem.getPngName() + "/" + selectItem.getTexName() + ".png");
			}

			// A row whose icon fails to load is dropped, so the UI can receive fewer items than
			// there are data rows.
			if (null == icon)
			{
				LogHelper.w(TAG, "builder/icons/" + selectItem.getPngName() + "/" + selectItem.getTexName() + ".png is null!");
				continue;
			}

			selectItem.setBitmap(icon);
			selectItem.setSelectType(CreaeteConstants.SELECTITEM_TYPE0);
			mHandler.sendMessage(mHandler.obtainMessage(2, selectItem));

		}

		// The logged size is the raw row count including the three header rows, not the number of
		// items posted.
		LogHelper.i(TAG, "selectList.size(): " + rCSV.size());
		mHandler.sendMessage(mHandler.obtainMessage(3, TAG));

		return true;

	}

	/**
	 * Posts every data row of the tab's color table as message 16, tagged with the tab name, with
	 * no availability or sex filter. Rows whose texName is forbid get the shared forbid1 bitmap;
	 * other rows carry no bitmap. Returns false without posting when the color is blank or the
	 * table is missing or empty; the tab color must be non-null.
	 */
	private boolean loadColor()
	{
		String name = tabItem.getName();
		String colortext = null;
		String zaHiColor = tabItem.getColor();
		if (zaHiColor.equalsIgnoreCase("blank"))
		{
			return false;
		}

		String colorPath = "builder/table/" + zaHiColor + ".csv";
		LogHelper.i(TAG, "loadColor: " + colorPath);
		List<String[]> lCSV = ResourceUtil.parseCSV(colorPath);
		if (null == lCSV || lCSV.size() == 0)
		{
			return false;
		}

		for (int i = 3; i < lCSV.size(); i++)
		{
			SelectItem selectItem = new SelectItem();
			for (int j = 0; j < lCSV.get(0).length; j++)
			{
				selectItem.setProperty(lCSV.get(2)[j], lCSV.get(i)[j]);
			}
			if (selectItem.getTexName().equalsIgnoreCase("forbid"))
			{
				Bitmap icon = ResourceBitmapMgr.getInstance().getForbid1();
				selectItem.setBitmap(icon);
			}
			selectItem.setValues(name);
			selectItem.setColor(colortext);
			mHandler.sendMessage(mHandler.obtainMessage(16, selectItem));

		}

		return true;
	}

	/**
	 * Posts one forbid entry for the brow, glasses, accessory or earrings tab, mapping the tab to
	 * the head parts it clears, e.g. brow gives brow_L;brow_R. The EyeColor case is tried first;
	 * any other name posts nothing. The entry uses forbid2, type 0 and texData _blank.
	 */
	private void addForbidItem(String name, String colorItem)
	{
		if (!hasAddForbidItem)
		{
			addEyeColorForbidItem(name, colorItem);

			SelectItem selectItem = new SelectItem();
			selectItem.setPngName(name);

			if (name.equalsIgnoreCase("brow"))
			{
				selectItem.setHeadPart("brow_L;brow_R");
			}
			else if (name.equalsIgnoreCase("glasses"))
			{
				selectItem.setHeadPart("glasses");

			}
			else if (name.equalsIgnoreCase("accessory"))
			{
				selectItem.setHeadPart("hat");

			}
			else if (name.equalsIgnoreCase("earrings"))
			{
				selectItem.setHeadPart("earring_L;earring_R");

			}
			else
			{
				return;
			}

			hasAddForbidItem = true;
			Bitmap icon = ResourceBitmapMgr.getInstance().getForbid2();
			selectItem.setBitmap(icon);
			selectItem.setType(0);
			selectItem.setTexData("_blank");
			selectItem.setTexName("forbid");
			mHandler.sendMessage(mHandler.obtainMessage(2, selectItem));
		}
	}

	/**
	 * Posts a type-5 forbid entry only when both tabData and colorItem equal EyeColor, ignoring
	 * case; a null, empty or different colorItem posts nothing and leaves hasAddForbidItem
	 * unchanged.
	 */
	private void addEyeColorForbidItem(String tabData, String colorItem)
	{
		if (tabData.equalsIgnoreCase("EyeColor"))
		{
			SelectItem selectItem = new SelectItem();
			selectItem.setPngName(tabData);
			if (!TextUtils.isEmpty(colorItem))
			{
				if (colorItem.equalsIgnoreCase("EyeColor"))
				{
					selectItem.setHeadPart("0x36a7e9");

				}
				else
				{
					return;
				}
				hasAddForbidItem = true;
				Bitmap icon = ResourceBitmapMgr.getInstance().getForbid2();
				selectItem.setBitmap(icon);
				selectItem.setType(5);
				selectItem.setTexData("_blank");
				selectItem.setTexName("forbid");
				mHandler.sendMessage(mHandler.obtainMessage(2, selectItem));
			}
		}
	}

	/**
	 * Adds no behavior; aborting is left to BaseTask.
	 */
	@Override
	public boolean doAbort()
	{
		return super.doAbort();
	}

}
