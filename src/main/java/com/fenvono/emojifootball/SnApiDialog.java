/*
 * Lets the player share a bitmap to Facebook, VK or Twitter and gives a one-time bonus per network
 * for slot TYPE, tracked by FbSocBonus, VkSocBonus and TwiSocBonus keys with TYPE appended. Each
 * button runs the same chain: show progress, check connectivity with InetConnection, load SnHelper
 * if it is not loaded yet, then call startFB, startVK or startTW to post through the activity's
 * SnAPI. When a post succeeds, the bonus key decides the outcome. The first time, it hides that
 * network's bonus layout, saves the flag, calls setMoney(3) and shows a "+3" toast; later
 * successes only show a success toast. A failed connectivity check shows an alert whose OK button
 * closes this dialog.
 */
package com.fenvono.emojifootball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvono.adsapi.InetConnection;
import com.fenvono.snapinew.SnAPI;
import com.fenvono.util.SnAPIHelper;

public class SnApiDialog extends GameDialog {
	private LinearLayout Main;
	/**
	 * A suffix for every bonus key; for example, TYPE 2 reads and writes FbSocBonus2.
	 */
	private int TYPE;
	/**
	 * The context must be a GameSnActivity; its progress indicator, SnAPI, preferences and
	 * setMoney are all used through this field.
	 */
	private GameSnActivity GActivity;
	private FrameLayout LayoutFB, LayoutVK, LayoutTW;
	private Button Facebook, VK, Twitter;
	private Bitmap shareBitmap;
	private SnAPIHelper SnHelper;
	private InetConnection InetCheck;

	public SnApiDialog(Context context, String title, Bitmap bitmap, int type) {
		super(context, title);
		TYPE = type;
		GActivity = (GameSnActivity) context;
		shareBitmap = bitmap;

		// The helper gets its default messages and store links here, and load(null) starts loading
		// early with no listener. The click handlers check isLoaded and load again with a listener
		// if loading has not finished.
		SnHelper = new SnAPIHelper(context, "type=1", "GameLikeApps SNAPI");
		SnHelper.setDefaultMessageFB(getContext().getResources().getString(
				R.string.shareGame));
		SnHelper.setDefaultMessageVK(getContext().getResources().getString(
				R.string.shareGame));
		SnHelper.setDefaultMessageTW(getContext().getResources().getString(
				R.string.shareGameTw));
		SnHelper.setDefaultItLink("https://itunes.apple.com/us/app/emojifootball/id954252753");
		SnHelper.setDefaultGpLink("https://play.google.com/store/apps/details?id=com.fenvono.emojifootball");

		SnHelper.load(null);

		initialize();
	}

	private void initialize() {
		// The super constructor used here receives no icon.
		hideIcon();

		LayoutInflater mLayoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Main = (LinearLayout) mLayoutInflater.inflate(R.layout.snapi_ask, null);

		LayoutFB = (FrameLayout) Main.findViewById(R.id.fbBonus);
		LayoutVK = (FrameLayout) Main.findViewById(R.id.vkBonus);
		LayoutTW = (FrameLayout) Main.findViewById(R.id.twBonus);
		Facebook = (Button) Main.findViewById(R.id.facebook);
		VK = (Button) Main.findViewById(R.id.vk);
		Twitter = (Button) Main.findViewById(R.id.twitter);

		Facebook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Progress stays up while connectivity is checked, and both callbacks hide it
				// first.
				GActivity.showProgress();

				InetCheck = new InetConnection(
						new InetConnection.InternetListener() {

							public void onSuccess() {
								GActivity.hideProgress();
								// If the helper is still loading, progress is shown again and the
								// share waits for onLoadFinished; the return stops a second,
								// immediate share.
								if (!SnHelper.isLoaded()) {
									GActivity.showProgress();
									SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {

										public void onLoadFinished() {
											GActivity.hideProgress();
											startFB();
										}
									});
                                    return;
                                }
                                startFB();
							}

							public void onError() {
								GActivity.hideProgress();
								FailedInetConnection();
							}
						}, getContext());
				// Starts the check; the InetCheck field is replaced on every click.
				InetCheck.execute();
			}
		});

		// Same chain as the Facebook button, ending in startVK.
		VK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				GActivity.showProgress();

				InetCheck = new InetConnection(
						new InetConnection.InternetListener() {

							public void onSuccess() {
								GActivity.hideProgress();
								if (!SnHelper.isLoaded()) {
									GActivity.showProgress();
									SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {

										public void onLoadFinished() {
											GActivity.hideProgress();
											startVK();
										}
									});
                                    return;
                                }
								startVK();
							}

							public void onError() {
								GActivity.hideProgress();
								FailedInetConnection();
							}
						}, getContext());
				InetCheck.execute();
			}
		});

		// Same chain again, ending in startTW.
		Twitter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				GActivity.showProgress();

				InetCheck = new InetConnection(
						new InetConnection.InternetListener() {

							public void onSuccess() {
								GActivity.hideProgress();
								if (!SnHelper.isLoaded()) {
									GActivity.showProgress();
									SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {

										public void onLoadFinished() {
											GActivity.hideProgress();
											startTW();
										}
									});
                                    return;
                                }
								startTW();
							}

							public void onError() {
								GActivity.hideProgress();
								FailedInetConnection();
							}
						}, getContext());
				InetCheck.execute();
			}
		});

		refreshScreen();
		addToContent(Main);
	}

	/**
	 * Progress is shown here and hidden in both callbacks, separately from the progress used by
	 * the connectivity check.
	 */
	private void startFB() {
		GActivity.showProgress();

		GActivity.getSnAPI().postToWallFBBitmap(
				new SnAPI.SnApiListener() {

					public void onSuccess(String bundle) {
						GActivity.hideProgress();

						// The bonus is paid only while this slot's flag is unset. The flag is
						// committed before setMoney(3), so a repeat success takes the plain
						// success branch.
						if (!GActivity.getSharedPrefs().getBoolean(
								"FbSocBonus" + TYPE, false)) {
							LayoutFB.setVisibility(View.GONE);
							GActivity
									.getSharedPrefs()
									.edit()
									.putBoolean("FbSocBonus" + TYPE, true)
									.commit();

							GActivity.setMoney(3);
							GActivity.getToast("+3 "
									+ getResources().getString(
											R.string.coinsSmall));
							refreshScreen();
                            // The return skips the success toast, so a bonus post shows only the
                            // "+3" toast.
                            return;
                        }

						GActivity.getToast(getResources().getString(
								R.string.success));
					}

					public void onError() {
						GActivity.hideProgress();
						GActivity.getToast(getResources().getString(
								R.string.snapi_error));
					}
				}, SnHelper.makeMessageFB(true), SnHelper.getGpLink(),
				Bitmap.createBitmap(shareBitmap));
	}

	/**
	 * Follows startFB, except that postToWallVK takes an extra null argument before the bitmap
	 * copy.
	 */
	private void startVK() {
		GActivity.showProgress();
		GActivity.getSnAPI().postToWallVK(
				new SnAPI.SnApiListener() {

					public void onSuccess(String bundle) {
						GActivity.hideProgress();

						if (!GActivity.getSharedPrefs().getBoolean(
								"VkSocBonus" + TYPE, false)) {
							LayoutVK.setVisibility(View.GONE);
							GActivity.getSharedPrefs()
									.edit()
									.putBoolean("VkSocBonus" + TYPE, true)
									.commit();

							GActivity.setMoney(3);
							GActivity.getToast("+3 "
									+ getResources().getString(
											R.string.coinsSmall));
							refreshScreen();
                            return;
                        }

						GActivity.getToast(getResources().getString(
								R.string.success));
					}

					public void onError() {
						GActivity.hideProgress();
						GActivity.getToast(getResources().getString(
								R.string.snapi_error));
					}
				}, SnHelper.makeMessageVK(true), SnHelper.getGpLink(), null,
				Bitmap.createBitmap(shareBitmap));
	}

	/**
	 * This path shows no progress indicator, so neither callback hides one.
	 */
	private void startTW() {
		GActivity.getSnAPI().shareTW(
				new SnAPI.SnApiListener() {

					public void onSuccess(String bundle) {
						if (!GActivity.getSharedPrefs().getBoolean(
								"TwiSocBonus" + TYPE, false)) {
							LayoutTW.setVisibility(View.GONE);
							GActivity
									.getSharedPrefs()
									.edit()
									.putBoolean("TwiSocBonus" + TYPE, true)
									.commit();

							GActivity.setMoney(3);
							GActivity.getToast("+3 "
									+ getResources().getString(
											R.string.coinsSmall));
							refreshScreen();
                            return;
                        }

						GActivity.getToast(getResources().getString(
								R.string.success));
					}

					public void onError() {
						GActivity.getToast(getResources().getString(
								R.string.snapi_error));
					}
				}, SnHelper.makeMessageTW(true), SnHelper.getGpLink(),
				Bitmap.createBitmap(shareBitmap));
	}

	/**
	 * Runs when the dialog is built and after each new bonus. It only ever hides layouts whose
	 * flag is set and never makes them visible again. It also calls the inherited refreshMain
	 * first.
	 */
	private void refreshScreen() {
		refreshMain();
		if (GActivity.getSharedPrefs().getBoolean("FbSocBonus" + TYPE, false))
			LayoutFB.setVisibility(View.GONE);
		if (GActivity.getSharedPrefs().getBoolean("VkSocBonus" + TYPE, false))
			LayoutVK.setVisibility(View.GONE);
		if (GActivity.getSharedPrefs()
				.getBoolean("TwiSocBonus" + TYPE, false))
			LayoutTW.setVisibility(View.GONE);
	}

	/**
	 * The positive button calls this dialog's close(), so losing the connection dismisses the
	 * whole share dialog as well as the alert.
	 */
	public void FailedInetConnection() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder
				.setMessage(
						getResources().getString(R.string.internet_connection))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								close();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface arg0) {

			}
		});
		// The alert is skipped when the activity is finishing, because showing it then can fail.
		if (!GActivity.isFinishing())
			alertDialog.show();
	}
}
