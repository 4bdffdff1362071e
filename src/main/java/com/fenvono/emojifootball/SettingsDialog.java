/*
 * Builds a settings panel inside the GameDialog frame. Its three toggles write the vibration,
 * sound and push flags to the activity's shared preferences. Its reset button asks for
 * confirmation before wiping saved progress. The constructor sets up a SoundPool with one clip
 * before initialize() runs, so the sound toggle can play that clip as a preview, and the pool is
 * released when the dialog leaves the window. Reset writes a fixed coin value, clears the global
 * bonus flags and clears the per-slot keys for slots 1 to 6, then refreshes and closes.
 */
package com.fenvono.emojifootball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class SettingsDialog extends GameDialog {
	/**
	 * Set from the constructor's context by a cast, so creating this dialog from anything other
	 * than a GameActivity throws ClassCastException.
	 */
	private GameActivity GameActivity;
	private LinearLayout Main;
	private Button Reset;
	private ToggleButton Vibration, Sound, Push;
	private SoundPool soundPool;
	private int SoundClickLetter;

	public SettingsDialog(Context context, String title, int icon) {
		super(context, title, icon);
		GameActivity = (GameActivity) context;
		// Makes the hardware volume keys adjust the music stream while this activity is in front,
		// which is the stream the preview clip plays on.
		GameActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Allows up to 10 simultaneous streams on the music stream; the last argument is the
		// sample-rate conversion quality.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// Loading is asynchronous, so a preview requested before the clip finishes loading may
		// play nothing.
		SoundClickLetter = soundPool.load(GameActivity, R.raw.login_letter, 1);

		initialize();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the pool's native resources once the dialog is detached from its window.
		soundPool.release();
	}

	private void initialize() {

		LayoutInflater mLayoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Main = (LinearLayout) mLayoutInflater.inflate(R.layout.settings, null);

		Reset = (Button) Main.findViewById(R.id.reset);
		Vibration = (ToggleButton) Main.findViewById(R.id.vibration);
		Sound = (ToggleButton) Main.findViewById(R.id.sound);
		Push = (ToggleButton) Main.findViewById(R.id.push);

		// Initial states are set before the listeners are attached, so these calls do not trigger
		// the preference writes below.
		Vibration.setChecked(GameActivity.isVibroActive());
		Sound.setChecked(GameActivity.isSoundActive());
		Push.setChecked(GameActivity.isPushActive());

		Vibration
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit writes synchronously; turning vibration on also gives a 500 ms
						// buzz as feedback.
						if (isChecked) {

							GameActivity.getSharedPrefs().edit()
									.putBoolean("VIBRATION", true).commit();

							Vibrator vibrator = (Vibrator) GameActivity
									.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(500);

						} else {

							GameActivity.getSharedPrefs().edit()
									.putBoolean("VIBRATION", false).commit();
						}
					}
				});

		Sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {

					GameActivity.getSharedPrefs().edit()
							.putBoolean("SOUND", true).commit();

					AudioManager audioManager = (AudioManager) getContext()
							.getSystemService(Context.AUDIO_SERVICE);
					// The preview follows the current music volume as a 0 to 1 fraction; for
					// example, level 6 of a maximum of 15 gives 0.4 for both channels. The values
					// are floats so the division is not truncated to 0.
					float actualVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float volume = actualVolume / maxVolume;
					// Priority 1, loop 0 (play once), rate 1f (normal speed).
					soundPool.play(SoundClickLetter, volume, volume, 1, 0, 1f);

				} else {

					GameActivity.getSharedPrefs().edit()
							.putBoolean("SOUND", false).commit();
				}
			}
		});

		Push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {

					// Push only stores the flag; nothing else reacts here.
					GameActivity.getSharedPrefs().edit()
							.putBoolean("PUSH", true).commit();

				} else {

					GameActivity.getSharedPrefs().edit()
							.putBoolean("PUSH", false).commit();
				}
			}
		});

		Reset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ShowResetAlert();
			}
		});

		addToContent(Main);
	}

	/**
	 * Only the positive button changes any state; the negative button's listener is empty, so
	 * choosing it just dismisses the alert.
	 */
	private void ShowResetAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder.setTitle(getContext().getResources().getString(
				R.string.reset_game));
		alertDialogBuilder
				.setMessage(
						getContext().getResources().getString(
								R.string.reset_game_dialog))
				.setPositiveButton(
						getContext().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The global values go in a single commit before the per-slot loop
								// runs.
								GameActivity
										.getSharedPrefs()
										.edit()
										.putInt("MONEY", 167)
										.putBoolean("FacebookBonus", false)
										.putBoolean("VKBonus", false)
										.putBoolean("TwitterBonus", false)
										.commit();

								// i runs from 1 to 6, and each slot clears its keys in its own
								// commit: strings become empty, counters become 0 and flags become
								// false. The FbSocBonus, VkSocBonus and TwiSocBonus keys cleared
								// here are the same keys SnApiDialog reads with its TYPE suffix.
								for (int i = 1; i < 7; i++) {

									GameActivity
											.getSharedPrefs()
											.edit()
											.putString("Letters" + i, "")
											.putString("INS_ANSWER" + i, "")
											.putString("INS_LETTERS" + i, "")
											.putString("HINT_LETTERS" + i, "")
											.putString("DeprecatedID" + i, "")
											.putInt("NOW_ID" + i, 0)
											.putBoolean("BlockHint2" + i, false)
											.putBoolean("FbSocBonus" + i, false)
											.putBoolean("VkSocBonus" + i, false)
											.putBoolean("TwiSocBonus" + i, false)
											.putBoolean("END_GAME" + i, false)
											.putInt("LEVEL" + i, 0).commit();
								}

								// Refreshes through GameDialog's refreshMain after the writes,
								// then closes the settings dialog itself.
								refreshMain();
								close();
							}
						})
				.setNegativeButton(
						getContext().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Showing a dialog on a finishing activity can fail with a window token error, so the
		// alert is skipped in that case.
		if (!GameActivity.isFinishing())
			alertDialog.show();
	}
}
