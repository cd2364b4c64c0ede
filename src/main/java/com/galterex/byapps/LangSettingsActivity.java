/*
 * Shows the languages the app supports, read as a pipe-separated list from preferences, with the
 * current one marked, and switches the app language after the user confirms. onCreate first
 * applies the stored language and the status bar and title bar colors. It then fills the adapter
 * with a section row, one row per language code and a closing section row. Tapping an unselected
 * language marks it and opens a yes/no dialog: yes clears the application's pushStateJson and
 * hands the code to PushUtil.setLanguage, while no clears the mark. An unset language list closes
 * the screen at once.
 */
package com.galterex.byapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class LangSettingsActivity extends android.support.v7.app.AppCompatActivity {
    private ListView listView;

    /**
     * Set to this instance in onCreate and used for preferences, the adapter and the dialog. Being
     * static, it keeps referring to this instance until the next onCreate replaces it.
     */
    public static Context activityContext;
    private LangSettingsListAdapter adapter;
    /**
     * Held in a field so that the dialog's own button listeners can dismiss it.
     */
    private MessageDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 저장된 언어 설정값 적용
        String langSet = PreferenceStore.getString(this, "set_lang", "");
        // Applied before setContentView, so the layout and the getString calls below use the
        // chosen language.
        if (!langSet.equals("")) {
            String[] langNow = langSet.split("_");

            Locale locale = new Locale(langNow[0], langNow[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // 상태 바 색상 설정
        String statusBarSets = PreferenceStore.getString(this, "status_set", "");
        if (statusBarSets.equals("")) {
            statusBarSets = "#000000";
        }

        // split takes a regular expression, in which a bare | means alternation. Quoting makes it
        // split on the literal pipe character instead.
        String[] statusBarColors = statusBarSets.split(Pattern.quote("|"));

        // 화면 회전 설정에 따라 화면 방향 고정
        if (!AppConfig.rotationEnabled) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 상단 액션 바 & 상태 바 용 설정
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(Color.parseColor(statusBarColors[0]));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 상태 바 아이콘 색상 변화 (어두운 색/밝은 색)
                if (!PushUtil.isDarkColor(statusBarColors[0])) {
                    // The light status bar flag switches the bar's icons to dark ones, so they
                    // stay visible on a light background.
                    this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }

        setContentView(R.layout.activity_notisettings);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // Set Context
        activityContext = this;

        // 앱에서 지원하는 언어 목록
        String langSets = PreferenceStore.getString(activityContext, "app_lang", "");
        // An unset value splits into one empty entry, so it is the empty-string test that closes
        // the screen.
        final String[] langList = langSets.split(Pattern.quote("|"));
        if (langSets.equals("") || langList.length < 1) {
            this.closeActivity();
            // Returns so that none of the views or the adapter below are set up for an activity
            // that is finishing.
            return;
        }

        // 상단 액션 바 제어 (제목 & 닫기 버튼)
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
        final TextView topBartitle = (TextView) findViewById(R.id.topBartitle);
        topBartitle.setText(getString(R.string.current_lang));

        listView = (ListView) findViewById(R.id.listview);
        adapter = new LangSettingsListAdapter(activityContext);

        // 닫기 버튼 색상 처리
        String naviSet = PreferenceStore.getString(activityContext, "navi_set", "");
        // When navi_set is unset, the first pipe-separated field of tabstyle is used instead; with
        // no tabstyle stored, that field is "default".
        if (naviSet.equals("")) {
            naviSet = PreferenceStore.getString(activityContext, "tabstyle", "default|text_2");

            String[] naviSets = naviSet.split(Pattern.quote("|"));
            naviSet = naviSets[0];
        }

        final ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        // Decided from the raw value, before "default" is mapped to white below. A light bar gets
        // dark title text and the dark back icon.
        if (!PushUtil.isDarkColor(naviSet)) {
            topBartitle.setTextColor(PushUtil.getColorCompat(activityContext, R.color.text_default));
            closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
        }

        if (naviSet.equals("default")) {
            naviSet = "#ffffff";
        }

        String themeColor = naviSet;
        // Inserting 1A after the # turns #RRGGBB into an ARGB color at alpha 0x1A, about 10%
        // opacity; for example, #ff0000 becomes #1Aff0000.
        adapter.setHighlightColor(themeColor.replace("#", "#1A"));

        // White uses the line_bg_bottom drawable, while any other color fills the bar directly.
        if (themeColor.equals("#ffffff")) {
            topBar.setBackgroundResource(R.drawable.line_bg_bottom);
        } else {
            topBar.setBackgroundColor(Color.parseColor(themeColor));
        }

        // Display names are keyed by language code. A code in app_lang that is missing from this
        // map gets a null label.
        HashMap<String, String> langFullName = new HashMap<>();
        langFullName.put("ko", "한국어");
        langFullName.put("en", "English");
        langFullName.put("ja", "日本語");
        langFullName.put("zh", "简体中文");
        langFullName.put("tw", "繁體中文");
        langFullName.put("vi", "Tiếng Việt");

        String currLang = PushUtil.getLanguageShort(activityContext);

        // Section rows with an empty label frame the language rows, and taps on them are ignored
        // below.
        HashMap<String, String> atop = new HashMap<>();
        atop.put("type", "section");
        atop.put("list", "");
        adapter.addItem(atop);

        for (int i = 0; i < langList.length; i++) {
            String currItem = langFullName.get(langList[i]);

            HashMap<String, String> list = new HashMap<>();
            list.put("type", "list");
            list.put("list", currItem);
            list.put("code", langList[i]);
            // on is "1" only for the code that equals PushUtil.getLanguageShort, so the current
            // language shows as selected.
            list.put("on", (currLang.equals(langList[i]) ? "1" : "0"));
            adapter.addItem(list);
        }

        HashMap<String, String> btm = new HashMap<>();
        btm.put("type", "section");
        btm.put("list", "");
        adapter.addItem(btm);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of type list react; the two section rows do nothing.
                if (!adapter.getItem(position).get("type").equals("list")) {
                    return;
                }

                // Tapping the language that is already current does nothing, and no dialog opens.
                if (!adapter.getItem(position).get("on").equals("1")) {
                    String selected = adapter.getItem(position).get("code");

                    // Mark selected
                    adapter.markSelected(position);

                    // 언어 적용 여부 공지 표시
                    showConfirmDialog(selected);
                }
            }
        });

        // 선택 표시 해제
        clearListSelection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the rows from the adapter's current data each time the activity resumes.
        adapter.notifyDataSetChanged();
    }

    /**
     * Only yes applies langSelect. No runs clearListSelection, which removes the mark set by the
     * tap.
     */
    private void showConfirmDialog(final String langSelect) {
        confirmDialog = new MessageDialog(
                activityContext,
                getString(R.string.app_name),
                getString(R.string.current_lang_confirm),
                Gravity.CENTER,
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops the push settings cached in the old language before the new one is applied.
                        ByappsApplication byappsApplication = ((ByappsApplication) getApplication());
                        byappsApplication.pushStateJson = "";

                        PushUtil.setLanguage(activityContext, langSelect);
                        confirmDialog.dismiss();
                    }
                }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearListSelection();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    // 잠시 후 체크 표시 해제
    private void clearListSelection() {
        // The removal is posted 300 ms later on the current thread's handler, so the tapped row
        // stays marked briefly before markSelected(-1) clears it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adapter.markSelected(-1);
            }
        }, 300);
    }

    public void closeActivity() {
        this.finish();

        // Called right after finish to replace the default exit animation with scale_up and
        // slide_out_right.
        this.overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    // 백버튼 클릭
    @Override
    public void onBackPressed() {
        // Back takes the same path as the close button, so the exit animation matches.
        this.closeActivity();
    }
}
