/*
 * Shows a first-entry help screen for the current persona, either as swipeable fragment pages
 * (tablets where Utils.isKnoxVersionPostV24() is false) or as one scrolling page everywhere else.
 * onCreate reads the persona's type and display name from PersonaManager, then sets window flags
 * and margins depending on whether the "launched_from_menu" extra is set. It then wires the skip
 * and next buttons through tableInit or init. The static type flags are shared with the nested
 * ArrayFragment, which inflates each page. onPause reports the help as shown to PersonaManager.
 */
package com.sec.knox.containeragent2.ui.help;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.settings.Utils;

/**
 * The activity of first persona enter help
 * <p>
 * {@link FragmentActivity}
 */
public class KnoxHelpMainActivity extends FragmentActivity {

	/**
	 * Static so the static nested ArrayFragment can read them; they keep the values set by the
	 * most recently created instance until the next onCreate overwrites them.
	 */
	private static boolean mIsLightWeightContainer = false;
	private static boolean mIsSecureFolder = false;
	/**
	 * Used as the substituted name in every help string when no persona info is available.
	 */
	private String mKnoxName = "KNOX";
	private Context mContext = null;
	private PersonaManager mPersona;
	private LinearLayout naviBar = null;
	private LinearLayout btnSkip = null;
	private LinearLayout btnMore = null;
	private TextView textNext = null;
	/**
	 * Becomes true once the user has reached the end of the scrolling help; from then on the next
	 * button finishes instead of scrolling.
	 */
	private boolean isEnablaNext = false;
	private ImageView imgNext = null;
	private KnoxHelpScrollView mScroll = null;
	private TextView txtSkip = null;
	private TextView txtNext = null;
	private ViewPager mPager;
	/**
	 * Page counts for the paged tablet layout; a lightweight container shows 2 pages, otherwise 3.
	 */
	private int PAGE_COUNT_LAUNCHER = 3;
	private int PAGE_COUNT_LWC = 2;
	/**
	 * Static, so the orientation lock in onCreate is requested at most once per process, not on
	 * every recreation.
	 */
	private static boolean rotateToDefaultDir = false;
	/**
	 * Index of the page dot currently drawn as "on", so onPageSelected can switch it off; starts
	 * at page 0.
	 */
	private int mPrevPosition = 0;
	/**
	 * Evaluated once at class load and decides between the ViewPager layout and the scroll-view
	 * layout for the whole process.
	 */
	private static boolean isTablet2_3 = Utils.isTablet()
			&& !Utils.isKnoxVersionPostV24();
	private LinearLayout mPageMark;
	private LinearLayout btnNext = null;
	private LinearLayout helpView;
	/**
	 * Layout params of whichever view gets the margins: the created pager on tablets, the pager
	 * container otherwise.
	 */
	private LinearLayout.LayoutParams params = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knox_help_main_activity);
		mContext = this;

		Intent intent = getIntent();

		// The "persona" service may be absent, in which case the defaults above (not lightweight,
		// not secure folder, "KNOX") stay in effect.
		mPersona = (PersonaManager) getSystemService("persona");

		if (mPersona != null) {
			PersonaInfo personaInfo = mPersona.getPersonaInfo(UserHandle
					.myUserId());
			if (personaInfo != null) {
				mIsLightWeightContainer = personaInfo.isLightWeightContainer;
				mIsSecureFolder = personaInfo.isSecureFolder;
				// An EC container has its own name source; other personas use the generic persona
				// name.
				if (personaInfo.isECContainer()) {
					mKnoxName = mPersona.getECName(personaInfo.id);
				} else {
					mKnoxName = PersonaManager.getPersonaName(mContext,
							personaInfo.id);
				}
			}
		}

		if (!mIsSecureFolder) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // secure
																			// window
		}

		helpView = (LinearLayout) findViewById(R.id.pager);
		// The ViewPager is built in code and needs an id because FragmentPagerAdapter uses the
		// container id in its fragment tags.
		if (isTablet2_3) {
			mPager = new ViewPager(mContext);
			mPager.setId(500);
			mPager.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			helpView.addView(mPager);
			// Read after addView: LinearLayout converts the plain ViewGroup.LayoutParams into
			// LinearLayout.LayoutParams while adding the child, which is what makes this cast
			// succeed.
			params = (LinearLayout.LayoutParams) mPager.getLayoutParams();
		} else {
			findViewById(R.id.page_mark).setVisibility(View.GONE);
			params = (LinearLayout.LayoutParams) helpView.getLayoutParams();
		}

		if (intent != null) {
			// Opened from a menu: the bottom skip/next bar is hidden and only phone,
			// non-secure-folder layouts get the settings margins.
			if (intent.getBooleanExtra("launched_from_menu", false)) {
				naviBar = (LinearLayout) findViewById(R.id.button_layout);
				if (naviBar != null) {
					naviBar.setVisibility(View.GONE);
				}
				if (!isTablet2_3 && !mIsSecureFolder) {

				int padding_left_right = 0;
				int padding_top = 0;
				padding_top = (int) getResources().getDimension(
						R.dimen.knox_help_pager_top_margin_phone_settings);
				padding_left_right = (int) getResources().getDimension(
						R.dimen.knox_help_view_margin);
				
					params.setMargins(padding_left_right, padding_top,
							padding_left_right, 0);
					helpView.setLayoutParams(params);
				}
			} else {

				// Popup path, for example on first entry; the rotation lock applies only to
				// non-lightweight personas on tablets and is requested only on the first visit.
				if (isTablet2_3 && !mIsLightWeightContainer
						&& !rotateToDefaultDir) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					rotateToDefaultDir = true;
				}
				try {
					// A lightweight container gets its phone and messaging components disabled,
					// each only if the device is voice- or SMS-capable; a missing component throws
					// IllegalArgumentException and the remaining changes are skipped.
					if (mIsLightWeightContainer) {
						PackageManager pm = getApplicationContext()
								.getPackageManager();
						if (Utils.isVoiceCapable(mContext)) {
							pm.setComponentEnabledSetting(
									Utils.componentNamePhone,
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									PackageManager.DONT_KILL_APP);
						}
						if (Utils.isSMSCapable(mContext)) {
							pm.setComponentEnabledSetting(
									Utils.componentNameMessage,
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									PackageManager.DONT_KILL_APP);
						}

					}
				} catch (IllegalArgumentException iae) {
					// Just skip update as it is not there
				}

				// The popup path runs full screen without an action bar.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActionBar().hide();

				int padding_left_right = 0;
				int padding_top = 0;
				if (isTablet2_3) {
					// left and right margins are 0 on tablets
					padding_left_right = 0;
					padding_top = (int) getResources().getDimension(
							R.dimen.knox_help_pager_top_margin);
					
					params.setMargins(padding_left_right, padding_top,
							padding_left_right, 0);
					mPager.setLayoutParams(params);
				} else if (!mIsSecureFolder) {
					padding_top = (int) getResources().getDimension(
							R.dimen.knox_help_pager_top_margin_phone_popup);
					padding_left_right = (int) getResources().getDimension(
							R.dimen.knox_help_view_margin);
					params.setMargins(padding_left_right, padding_top,
							padding_left_right, 0);
					helpView.setLayoutParams(params);
				}
			}
		}
		// The paged layout sets its pages up through the adapter in tableInit; the other path
		// inflates one layout into the pager container and fills in its texts here.
		if (isTablet2_3) {
			tableInit();
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View view;
			// For example a lightweight container on a phone inflates folder_help1, while on a
			// tablet that is not isTablet2_3 it inflates folder_help_tablet.
			if (Utils.isTablet()) {
				int id = 0;
				if (mIsLightWeightContainer) {
					id = R.layout.folder_help_tablet;
				} else {
					id = R.layout.launcher_help_tablet;
				}
				view = inflater.inflate(id, null);
			} else {
				if (mIsSecureFolder) {
					view = inflater.inflate(R.layout.folder_b2c_help1, null);
				} else {
					view = inflater
							.inflate(
									mIsLightWeightContainer ? R.layout.folder_help1
											: R.layout.launcher_help1, null);
				}
			}
			helpView.addView(view);
			// Each lookup is null-checked because only some of the inflated layouts contain each
			// text view; mKnoxName fills every format argument.
			if (mIsLightWeightContainer) {
				TextView text1 = (TextView) helpView
						.findViewById(R.id.help_enter_title_id);
				TextView text2 = (TextView) helpView
						.findViewById(R.id.help_enter_exit_folder_body_id);
				TextView text3 = (TextView) helpView
						.findViewById(R.id.help_lock_title_id);
				TextView text4 = (TextView) helpView
						.findViewById(R.id.help_lock_folder_body_id);

				if (text1 != null) {
					text1.setText(String.format(mContext
							.getString(R.string.help_enter_title), mKnoxName));
				}

				if (text2 != null) {
					text2.setText(String
							.format(mContext
									.getString(R.string.help_enter_exit_folder_body),
									mKnoxName, mKnoxName));
				}

				if (text3 != null) {
					text3.setText(String.format(
							mContext.getString(R.string.help_lock_title),
							mKnoxName));
				}

				if (text4 != null) {
					text4.setText(String
							.format(mContext
									.getString(R.string.help_lock_folder_body),
									mKnoxName));
				}
			} else {
				TextView text1 = (TextView) helpView
						.findViewById(R.id.help_enter_exit_title_id);
				TextView text2 = (TextView) helpView
						.findViewById(R.id.help_enter_exit_body_id);
				TextView text3 = (TextView) helpView
						.findViewById(R.id.help_create_title_id);
				TextView text4 = (TextView) helpView
						.findViewById(R.id.help_create_body_id);
				TextView text5 = (TextView) helpView
						.findViewById(R.id.help_lock_title_launcher_id);
				TextView text6 = (TextView) helpView
						.findViewById(R.id.help_lock_body_id);

				if (text1 != null) {
					text1.setText(String.format(mContext
							.getString(R.string.help_enter_exit_title),
							mKnoxName));
				}

				if (text2 != null) {
					text2.setText(String
							.format(mContext
									.getString(R.string.help_enter_exit_body),
									mKnoxName, mKnoxName, mKnoxName, mKnoxName));
				}

				if (text3 != null) {
					text3.setText(String.format(
							mContext.getString(R.string.help_create_title),
							mKnoxName));
				}

				if (text4 != null) {
					text4.setText(String.format(
							mContext.getString(R.string.help_create_body),
							mKnoxName));
				}

				if (text5 != null) {
					text5.setText(String.format(
							mContext.getString(R.string.help_lock_title),
							mKnoxName));
				}

				if (text6 != null) {
					text6.setText(String.format(
							mContext.getString(R.string.help_lock_body),
							mKnoxName, mKnoxName));
				}
			}

			init();
		}
	}

	private void init() {

		// Stays null when the inflated layout has no help_main_scroll view, which sends the setup
		// below straight to its finished state.
		if (mScroll == null)
			mScroll = (KnoxHelpScrollView) findViewById(R.id.help_main_scroll);
		if (mScroll != null) {
			mScroll.setFillViewport(true);
		}

		btnSkip = (LinearLayout) findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		imgNext = (ImageView) findViewById(R.id.img_next);
		textNext = (TextView) findViewById(R.id.txt_next);
		txtSkip = (TextView) findViewById(R.id.txt_skip);
		btnMore = (LinearLayout) findViewById(R.id.btn_next);

		// On tablets, the skip and next label and icon colours use the winset_bottom_btn colour
		// state list.
		if (Utils.isTablet()) {
			txtSkip.setTextColor(getResources().getColorStateList(
					R.color.winset_bottom_btn));
			textNext.setTextColor(getResources().getColorStateList(
					R.color.winset_bottom_btn));
			imgNext.setColorFilter(getResources().getColor(
					R.color.winset_bottom_btn));

		}

		// With nothing to scroll, the screen starts in its final state: next reads "start", skip
		// is blanked and disabled, and next finishes the activity.
		if (mScroll == null) {

			textNext.setText(R.string.start);
			imgNext.setImageDrawable(getResources().getDrawable(
					R.drawable.welcome_bottom_bar_btn));
			isEnablaNext = true;
			txtSkip.setText(R.string.empty);
			btnSkip.setEnabled(false);
		} else {

			// Otherwise the same final state is applied once KnoxHelpScrollView runs this action
			// after a full scroll.
			mScroll.setFullScrollAction(new Runnable() {
				@Override
				public void run() {
					textNext.setText(R.string.start);
					imgNext.setImageDrawable(getResources().getDrawable(
							R.drawable.welcome_bottom_bar_btn));
					isEnablaNext = true;
					txtSkip.setText(R.string.empty);
					btnSkip.setEnabled(false);
				}
			});
		}

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEnablaNext) {
					finish();
				} else {
					// Before the end is reached, each press scrolls the help down by one page.
					mScroll.pageScroll(LinearLayout.FOCUS_DOWN);
				}
			}
		});
	}

	private void tableInit() {

		btnSkip = (LinearLayout) findViewById(R.id.btn_skip);
		// The third page dot is hidden because a lightweight container has only 2 pages.
		if (mIsLightWeightContainer) {
			ImageView iv = (ImageView) findViewById(R.id.dot3);
			iv.setVisibility(View.GONE);
		}
		mPageMark = (LinearLayout) findViewById(R.id.page_mark);
		final HelpFragmentAdapter mHelpAdapter = new HelpFragmentAdapter(
				getSupportFragmentManager());
		mPager.setAdapter(mHelpAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// On every page but the last, next and skip are active; on the last page, next reads
			// "start" and skip is blanked and disabled. For example, with 3 pages, selecting
			// position 2 turns dot 0 or 1 off, dot 2 on, and disables skip.
			public void onPageSelected(int position) {
				int mPage = mPager.getCurrentItem();
				if (mPage < mHelpAdapter.getCount() - 1) {
					txtNext.setText(R.string.text_next);
					txtSkip.setText(R.string.bnr_knox_Restore_skip);
					btnSkip.setEnabled(true);
				} else {
					txtNext.setText(R.string.text_start);
					txtSkip.setText(R.string.empty);
					btnSkip.setEnabled(false);
				}

				mPageMark.getChildAt(mPrevPosition).setBackgroundResource(
						R.drawable.knox_help_dot_off);
				mPageMark.getChildAt(position).setBackgroundResource(
						R.drawable.knox_help_dot_on);
				mPrevPosition = position;

			}
		});

		txtSkip = (TextView) findViewById(R.id.txt_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnNext = (LinearLayout) findViewById(R.id.btn_next);
		txtNext = (TextView) findViewById(R.id.txt_next);
		btnNext.setEnabled(true);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int mPage = mPager.getCurrentItem();

				// Next advances one page with animation; on the last page (index getCount() - 1)
				// it finishes the activity.
				if (mPage < mHelpAdapter.getCount() - 1) {
					mPager.setCurrentItem(mPage + 1, true);
				} else {
					finish();
				}
			}
		});

	}

	/**
	 * One help page; its index travels in the "position" argument so that it survives when the
	 * fragment is recreated.
	 */
	public static class ArrayFragment extends Fragment {

		static ArrayFragment newInstance(int position) {
			ArrayFragment f = new ArrayFragment();

			Bundle args = new Bundle();
			args.putInt("position", position);
			f.setArguments(args);

			return f;
		}

		int mPosition;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// With no arguments the fragment falls back to the first page.
			mPosition = getArguments() != null ? getArguments()
					.getInt("position") : 0;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = null;
			// The layout id is the first page's id plus the position, so for each set the
			// following pages' layout ids must come right after it. A secure folder uses the
			// folder_b2c set only when it is also a lightweight container; otherwise it gets the
			// launcher pages.
			if (mIsLightWeightContainer) {
				if (mIsSecureFolder) {
					v = inflater.inflate(R.layout.folder_b2c_help1
							+ mPosition, container, false);
				} else {
					v = inflater.inflate(R.layout.folder_help1 + mPosition,
							container, false);
				}
			} else {
				v = inflater.inflate(R.layout.launcher_help1 + mPosition,
						container, false);
			}

			return v;

		}
	}

	private class HelpFragmentAdapter extends FragmentPagerAdapter {

		public HelpFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ArrayFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Must match the number of dots in page_mark, because onPageSelected indexes those
			// dots by position.
			int count = PAGE_COUNT_LAUNCHER;
			if (mIsLightWeightContainer) {
				count = PAGE_COUNT_LWC;
			}
			return count;
		}

	}

	@Override
	protected void onResume() {

		// Clears any orientation request on the paged tablet layout, including the NOSENSOR
		// request from onCreate, so the screen can rotate once the activity resumes.
		if (isTablet2_3 && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		super.onResume();
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KnoxLog.d("HelpPopup onPause");

		// Runs on every pause, not only on finish, so leaving the help by any route while the
		// persona is ACTIVE marks it as shown for type 2 (lightweight folder) or type 1
		// (launcher).
		if (mPersona != null && mPersona.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
			if (mIsLightWeightContainer) {
				KnoxLog.d("HelpPopup setShownHelp LWC");
				// help type 2: lightweight container folder
				mPersona.setShownHelp(UserHandle.myUserId(), 2, true);
			} else {
				KnoxLog.d("HelpPopup setShownHelp Default");
				// help type 1: default launcher
				mPersona.setShownHelp(UserHandle.myUserId(), 1, true);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Whenever the window regains focus while screen pinning is active, pinning is stopped.
		if (hasFocus == true) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am.isInLockTaskMode()) {
				Log.d("KnoxSettingsActivity",
						"Pin window not supported for KNOX Settings - disabling it");
				stopLockTask();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the landscape full-screen handling after a rotation, as onResume does.
		Utils.applyLandscapeFullScreen(this, getWindow());
	}

}
