/*
 * Fills one ranking row for a User with its name, formatted points, ranking position and photo.
 * setListItem looks the children up by id on every call, so it must run after the row's layout has
 * been inflated. The position badge is a square sized to 60 percent of the photo's height. When
 * the photo has not yet been measured, the sizing waits for the first layout pass.
 */
package com.synotor.trivial.listas;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.objetos.User;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.extended.AutoResizeTextView;

public class RankingListItem extends LinearLayout {

	TextView txt_name;
	TextView txt_value;
	AutoResizeTextView txt_position;
	ImageView img_photo;

	User item;
	
	public RankingListItem(Context context) {
		
		super(context);
	}
	
	public RankingListItem(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	public void setListItem(User item, int colorCategory, int positionSize) {
		
		final int defaulImgResId = App.getMyDrawable("img_default_user");
		
		this.item = item;
		txt_name = (TextView) findViewById(R.id.txt_nome);
		txt_value = (TextView) findViewById(R.id.txt_valor);
		txt_position = (AutoResizeTextView) findViewById(R.id.txt_posicao);
		img_photo = (ImageView) findViewById(R.id.img_utilizador);
		
		// When the user's id equals the default id, the localized no-login name is shown instead
		// of the stored name.
		txt_name.setText(("" + this.item.ID).equals(Constants.DEFAULT_USER_ID) ? App.getMyString(R.string.no_login_username) : this.item.Name);
		txt_value.setText(Utils.formatPoints(this.item.Points));
		txt_position.setText("" + this.item.RankingPosition);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaulImgResId).showImageOnFail(defaulImgResId).showImageOnLoading(defaulImgResId).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();
		
		// An empty photo value loads the default avatar directly. The same image also shows while
		// loading and on failure.
		if (!Utils.isEmpty(this.item.Photo))
			ImageLoader.getInstance().displayImage(this.item.Photo, img_photo, options);
		else
			ImageLoader.getInstance().displayImage("drawable://"+ defaulImgResId, img_photo, options);
		
		// Size the position badge once the photo has been laid out
		if (img_photo.getHeight() == 0) {
			
			// The listener removes itself on its first call, so the badge is sized once for each
			// setListItem call.
			img_photo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					
					img_photo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setSizeForPosition();
				}
			});
		} else
			setSizeForPosition();
		
		txt_position.setBackgroundResource(GameManager.getBackgroundForCategory(colorCategory));
	}
	
	private void setSizeForPosition() {
		
		// A 100 px photo gives a 60 px square badge. A height that is still 0 gives 0.
		int positionSize = (int) (img_photo.getHeight() * 0.6f);
		
		Log.e("ImgSize", "Img S: "+ img_photo.getHeight()+ " -- 60%: "+ positionSize +" -- OutImg: ");
		
		// The cast requires the position text's parent to be a RelativeLayout; any other parent
		// throws ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txt_position.getLayoutParams();
		params.width = positionSize;
		params.height = positionSize;
		txt_position.setLayoutParams(params);
		
		txt_position.setMinTextSize(1.0f);
		txt_position.setText("" + item.RankingPosition);
	}
	
	/**
	 * Only true changes the background, to translucent white. False leaves the row's current
	 * background unchanged.
	 */
	public void setItsMe(boolean itsMe) {
	
		if (itsMe)
			setBackgroundColor(getContext().getResources().getColor(R.color.white_alpha40));
	}
}
