package com.fenvono.adsapi;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Fetches one ad at a time and shows it in AdsDialog. status is 0 when idle, 1 while the ad data
 * or image is loading, and 2 when the image is ready. max_count 0 means shows are not capped.
 */
public class Ads {
	private final Context ctx;
	private String deviceID;
	private int status;
	private int count;
	private int count_propusk;
	private int propusk;
	private int max_count;
	private Bitmap bmp;
	private AdsDialog Dialog;
	private String[] AD;
	private static boolean showPending;	
	private int orientation;

	public Ads(Context ctx) {//конструктор Ads
		this.ctx = ctx;
		this.status = 0;
		this.count = 0;
		this.propusk = 0;
		this.count_propusk = propusk;
		this.max_count = 0;
		this.bmp = null;
		this.AD = new String[2];
		showPending=false;

		// получение хеша неповторяемого на всех андроид устройствах
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = "" + android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// "" + null gives "null", so a missing value still hashes. The same three values always
		// give the same ID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		deviceID = deviceUuid.toString();

                setOrientation();// установка ориентации
		getAd();//получение рекламы
		// The dialog exists from the start so onChangeOrientation can call isShowing(). bmp is
		// still null here, so this dialog closes itself if shown.
		Dialog = new AdsDialog(this, bmp, AD[1], AD[0]);//создание объекта диалогового окна для показа
	}


	
 // возвращает после получения значение deviceID
	public String getDeviceID() {
		return deviceID;
	}

    // возвращает текущий контекст context
	public Context getContext() {
		return this.ctx;
	}

	// возвращает текущий packageName
	public String getAppName() {
		return getContext().getPackageName();
	}

	// возвращает язык на котором работает устройство (ru,en,fr,..)
	public String getLang() {
		return Locale.getDefault().getLanguage();
	}

	private void setOrientation() {// установка ориентации
		orientation=getContext().getResources().getConfiguration().orientation;
		if (orientation==Configuration.ORIENTATION_LANDSCAPE) {
			orientation=1;// =1 горизонтальная ориентация
		} else {
			orientation=0;// =0 вертикальная ориентация
		}
	}

    // вызывается при изменения ориентации устройства
	public void onChangeOrientation() {
		setOrientation();
		if (Dialog.isShowing()) {
			Dialog.closeAD();
			// showAd() adds one again, so a re-show after rotation is counted once.
			count--;// чтоб не увеличить хитчы и правильно посчитал хинты
			status = 0;
			// With count_propusk equal to propusk, show() skips nothing and shows at once.
			count_propusk = propusk;
			show();// выызов ф-ции показа рекламы т.к. сейчас запустится с новой ориентацией уже показ
		} else {
			status = 0;
			showPending = false;
			// Fetch again so the next ad is requested with the new ort value.
			if (max_count == 0 || count < max_count) getAd();
		}
	}

	public void getAd() {// получение рекламы и запись в память
		// Only one request may run at a time.
		if (status != 1) {
			status = 1;
			bmp = null;
			AD = new String[2];
			newCurl curl = new newCurl(ctx, new newCurl.CurlListener() {// вызов ф-ции получения id рекламы
				@Override
				public void onSuccess(String result) {
					if (result != null) {
						// This must be reset before getBitmap, which starts a download only when
						// status is not 1.
						status = 0;
						String[] adArray = result.split(",");
						// Expects five fields: id, image link, redirect link, max shows, skip
						// count. Any other count leaves status 0 and no ad. A non-number in field
						// 3 or 4 makes parseInt throw.
						if (adArray.length == 5) {
							AD[0] = adArray[0];//сохраняем в массив id рекламы
							AD[1] = adArray[2];//сохраняем в массив ссылку переадресации

							setMaxCount(Integer.parseInt(adArray[3]));
							// On the first load the skip counter starts full, so the first show()
							// is not skipped.
							if (propusk == 0) {
								count_propusk = Integer.parseInt(adArray[4]);
							}
							propusk = Integer.parseInt(adArray[4]);
							getBitmap(adArray[1], new DownloadImageTask.DIT() {// вызов ф-ции получения изображения
								@Override
								public void getBitmap(Bitmap result) {
									status = 0;
									if (result != null) {
										bmp = result;
										status = 2;
										// showPending means show() was called while loading, so show
										// as soon as the image arrives.
										if (showPending) showAd();
									}
								}
							});
						}
					}
				}

				@Override
				public void onError(String message) {
					status = 0;
				}
			}, "https://apps.gamelikeapps.com/ajax/ads.php", "deviceID=" + getDeviceID() + "&action=getAdID&package=" + getAppName() + "&language=" + getLang() + "&ort=" + orientation, "newCurl");
			curl.execute();
		}
	}

	public void setMaxCount(int val) {//установка максимально возможное число показов за приложение
		max_count=val;
	}

	public void show() {// функция показа рекламы
		// Only one call in propusk+1 shows. For example, with propusk 2, calls 1, 4 and 7 show.
		if (propusk != 0) {
			if (count_propusk < propusk) {
				count_propusk++;
				return;
			} else {
				count_propusk = 0;
			}
		}
		if (max_count == 0 || count < max_count) {
			if (status == 0) {// получаем информацию из БД
				showPending = true;
				getAd();
			} else if (status == 1) {// информация уже получается
				showPending = true;
			} else if (status == 2) {// информация получена и можно показать рекламу
				showAd();
			}
		}
	}

	private void getBitmap(String imgurl, DownloadImageTask.DIT callback) {// загрузка изображения с сервера по ссылке
		if (status != 1) { // если не получена, то
			status = 1;
			DownloadImageTask dit = new DownloadImageTask(callback);// создаем объект Загрузчик изображений
			dit.execute(imgurl);
		}
	}

	private void showAd() {// вызов диалогового окна для показа рекламы
		Dialog = new AdsDialog(this, bmp, AD[1], AD[0]);
		Dialog.show();
		count++;
		showPending = false;
		// Prefetch the next ad unless the cap is reached.
		if (max_count == 0 || count < max_count) getAd();
	}
}
