/*
 * Shows one fetched ad image in a dialog a little smaller than the screen, with a close button in
 * its top-right corner. Ads builds it with the bitmap, the redirect link and the ad id. When
 * onCreate runs, it builds the layout and sends an impression report (hints=1) through newCurl.
 * Tapping the image sends a click report (clicks=1), opens the link and dismisses the dialog. With
 * no bitmap, the dialog dismisses itself at once.
 */
package com.fenvono.adsapi;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenvono.ads.R;

public class AdsDialog extends Dialog {
	private Bitmap img;
	private Ads ADS;
	private ImageView adView;
	private ImageButton close;
	private FrameLayout Content;
	private newCurl curl;
	private String URL;
	private String adID;

	/**
	 * Margins in dp taken off the display size; index 0 is subtracted from the width and index 1
	 * from the height.
	 */
	private final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
	private final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};

	/**
	 * The Ads instance supplies the context and, later, the device id, package name and language
	 * used in the report queries.
	 */
	public AdsDialog(Ads ads, Bitmap img, String URL, String adID) {// конструктор AdsDialog
		super(ads.getContext());
		this.ADS=ads;
		this.img=img;
		this.URL=URL;
		this.adID=adID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an image there is nothing to show, so the else branch closes the dialog instead
		// of building the layout.
		if (img!=null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Content = new FrameLayout(getContext());
			Content.setBackgroundColor(Color.BLACK);

			adView = new ImageView(getContext());
			close = new ImageButton(getContext());

			adView.setImageBitmap(img);
			// -1 is MATCH_PARENT for both width and height, so the image fills the whole frame
			// under the close button.
			adView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
			adView.setOnClickListener(new View.OnClickListener() {//обработчик нажания на картинку с рекламой
				@Override
				public void onClick(View v) {//создание ф-ции перехода по ссылке
					curl = new newCurl(getContext(), null, "https://apps.gamelikeapps.com/ajax/ads.php", "deviceID=" + ADS.getDeviceID() + "&adID=" + adID + "&clicks=1&package=" + ADS.getAppName() + "&language=" + ADS.getLang(), "newCurl");
					curl.execute();
					// The click report is only queued before the link opens, so its result is
					// never awaited; the link is opened with the Ads context, not the dialog's.
					ADS.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));//при нажатии на изображение переход по ссылке URL
					closeAD();
				}
			});
			close.setBackgroundResource(R.drawable.close);// крестик
			// Turns 40 dp into pixels for a square button; at density 2.0 this gives 80 px on each
			// side.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, ADS.getContext().getResources().getDisplayMetrics());
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(px, px);
			fp.gravity = Gravity.TOP | Gravity.RIGHT;
			close.setLayoutParams(fp);
			close.setOnClickListener(new View.OnClickListener() {//обработчик нажатия на кнопку с крестиком на рамке "Закрыть"
				@Override
				public void onClick(View v) {
					closeAD();
				}
			});

			Content.addView(adView);
			Content.addView(close);

			Display display = getWindow().getWindowManager().getDefaultDisplay();
			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds to the nearest pixel. For example, a portrait
			// 1080x1920 display at density 3.0 gives a width of 1080 - 120 = 960 and a height of
			// 1920 - 180 = 1740.
			addContentView(Content, new FrameLayout.LayoutParams(display.getWidth() - (int) ((getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT)[0] * scale + 0.5f), display.getHeight() - (int) ((getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT)[1] * scale + 0.5f)));

			// The listener is null, so newCurl's no-op listener swallows the reply; one impression
			// is sent each time onCreate runs with an image.
			curl = new newCurl(getContext(), null, "https://apps.gamelikeapps.com/ajax/ads.php", "deviceID=" + ADS.getDeviceID() + "&adID=" + adID + "&hints=1&package=" + ADS.getAppName() + "&language=" + ADS.getLang(), "newCurl");
			curl.execute();
		} else {
			closeAD();
		}
	}

	/**
	 * The close button, the image tap and Ads.onChangeOrientation all end the dialog here.
	 */
	public void closeAD() {// ф-ция закрытия диалогового окна с рекламой
		dismiss();// убираем текущее диалоговое окно
	}
}
