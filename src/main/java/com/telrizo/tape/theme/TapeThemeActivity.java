/*
 * Builds the landscape theme picker: two pages of categories, each category a horizontal list of
 * numbered theme covers. Every theme has one global index, which is its category's offset in
 * ThemeType plus its position in that list. The current index is read from and written to the
 * system property persist.tape.mode.theme, and each change is announced by a broadcast sent only
 * to this app's package. Item clicks come back through onItemClick, which keeps a single selection
 * across all lists. The first laid-out classic item triggers onItemDrew, which shows a guide
 * overlay until it is dismissed once.
 */
package com.telrizo.tape.theme;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.telrizo.tape.MainActivity;
import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;
import com.telrizo.tape.utils.SharedPreferencesUtil;
import com.telrizo.tape.view.GuideView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class TapeThemeActivity extends AppCompatActivity implements TapeThemeAdapter.onItemClickListener, ThemeCategoryAdapter.onItemDrewListener {

    /**
     * Array order is item order. The array lengths fix every later category's offset in ThemeType,
     * so adding or removing an entry changes which stored index means which theme.
     */
    public static final int[] newYearTheme = new int[]{                          //新年主题
            R.drawable.icon_newyear_theme_1_default,
            R.drawable.icon_newyear_theme_2_default,
            R.drawable.icon_newyear_theme_3_default,
            R.drawable.icon_newyear_theme_4_default,
    };
    public static final int[] springFestivalTheme = new int[]{                   //春节主题
            R.drawable.icon_spring_theme_1_default,
            R.drawable.icon_spring_theme_2_default,
            R.drawable.icon_spring_theme_3_default,
    };
    public static final int[] christmasTheme = new int[]{                        //圣诞主题
            R.drawable.icon_christmas_theme_1_default,
            R.drawable.icon_christmas_theme_2_default,
            R.drawable.icon_christmas_theme_3_default,
    };
    public static final int[] classicTheme = new int[]{                          //经典主题
            R.drawable.icon_classic_theme_1_default,
            R.drawable.icon_classic_theme_2_default,
            R.drawable.icon_classic_theme_3_default,
            R.drawable.icon_classic_theme_4_default,
    };
    public static final int[] spectrumTheme = new int[]{                         //频谱主题
            R.drawable.icon_classic_theme_5_default,
            R.drawable.icon_classic_theme_6_default,
            R.drawable.icon_classic_theme_7_default,
            R.drawable.icon_classic_theme_8_default,
    };

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView ivBack;
    private ThemePagerAdapter pagerAdapter;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private GuideView guideView;
    private RelativeLayout cl_guide;
    private Button guide_confirm;
    private TapeThemeAdapter preAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullScreen();
        setContentView(R.layout.activity_tape_theme);
        initViews();
        setupViewPager();
        initGuideView();
    }

    /**
     * Runs on every return to the activity. It recreates sharedPreferencesUtil, which the guide
     * button's click handler relies on, so the field is set before any click. If the flag was
     * already stored as false, the overlay is hidden; when it was never stored, it reads as true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        sharedPreferencesUtil = new SharedPreferencesUtil(this, "guide");
        boolean isShowGuide = (boolean) sharedPreferencesUtil.getSharedPreference("is_show_guide", true);
        if (!isShowGuide) {
            if (cl_guide != null)
                cl_guide.setVisibility(View.GONE);
        }
    }

    private void initGuideView() {
        guideView = findViewById(R.id.guide_view);
        cl_guide = findViewById(R.id.cl_guide);
        guide_confirm = findViewById(R.id.guide_confirm);
        // The button only dismisses the guide and leaves the picker open. Storing false stops both
        // onResume and onItemDrew from showing the guide again.
        guide_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cl_guide.setVisibility(View.GONE);
                sharedPreferencesUtil.put("is_show_guide", false);
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        tabLayout = findViewById(R.id.tl_theme_tabs);
        viewPager = findViewById(R.id.vp_theme_pages);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(view -> navigateBackToMain());
    }

    /**
     * 设置ViewPager2和TabLayout
     */
    private void setupViewPager() {
        List<ThemePageData> pages = buildPages();
        // 设置适配器
        pagerAdapter = new ThemePagerAdapter(this, pages, this, this);
        viewPager.setAdapter(pagerAdapter);
        // 禁用ViewPager2的滑动
        viewPager.setUserInputEnabled(false);
        // 连接TabLayout和ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(pagerAdapter.getPageTitle(position));
        }).attach();
    }

    @Override
    public void onBackPressed() {
        // System back uses the same path as the back icon instead of only finishing.
        navigateBackToMain();
    }

    private void applyFullScreen() {
        // Content draws behind transparent system bars, and the legacy flags below hide the
        // navigation bar with sticky immersive behaviour. The screen is kept on and the window may
        // appear over the lock screen.
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false); // Edge-to-edge

        // 控制系统栏外观和行为
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());

        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // 使用旧的API设置系统UI可见性
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    /**
     * 跳转到主页面
     */
    private void navigateBackToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // If a MainActivity already exists in this task, it is brought forward and receives the
        // intent, and activities above it are removed. This activity finishes either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private List<ThemePageData> buildPages() {
        List<ThemePageData> pages = new ArrayList<>();
        pages.add(new ThemePageData(getString(R.string.tape_theme_tab_classic), buildClassicCategories()));
        pages.add(new ThemePageData(getString(R.string.tape_theme_tab_festival), buildFestivalCategories()));
        return pages;
    }

    private List<TapeThemeCategory> buildClassicCategories() {
        List<TapeThemeCategory> categories = new ArrayList<>();
        categories.add(buildCategory(ThemeType.CLASSIC));
        categories.add(buildCategory(ThemeType.SPECTRUM));
        return categories;
    }

    private List<TapeThemeCategory> buildFestivalCategories() {
        List<TapeThemeCategory> categories = new ArrayList<>();
        categories.add(buildCategory(ThemeType.CHRISTMAS));
        categories.add(buildCategory(ThemeType.NEW_YEAR));
        categories.add(buildCategory(ThemeType.SPRING_FESTIVAL));
        return categories;
    }

    /**
     * Names each item with the category name, the item prefix string and a number counted from 1.
     * An item is marked selected when offset plus i equals the stored property, which defaults to
     * 0, so the first classic theme is preselected when nothing is stored. Example: with the
     * property at 9, CHRISTMAS (offset 8) marks i = 1, its second cover.
     */
    private TapeThemeCategory buildCategory(ThemeType themeType) {
        List<TapeThemeItem> items = new ArrayList<>();
        int tapeMode = SystemProperties.getInt("persist.tape.mode.theme", 0);
        for (int i = 0; i < themeType.getThemes().length; i++) {
            String displayName = getString(themeType.getNameResId()) + getString(R.string.tape_theme_item_prefix) + (i + 1);
            boolean selected = tapeMode == themeType.getOffset() + i;
            TapeThemeItem item = new TapeThemeItem(displayName, themeType.getThemes()[i], selected);
            items.add(item);
        }
        // Keeps ThemeType's type number so that onItemClick can map it back with fromType.
        return new TapeThemeCategory(getString(themeType.getNameResId()), items, themeType.getType());
    }

    /**
     * Called after a TapeThemeAdapter's selection changes, including from its constructor when it
     * finds a preselected item. A selection held by a different list is cleared first, so only one
     * item stays marked across all categories. Example: position 2 in NEW_YEAR (offset 11) stores
     * 13.
     */
    @Override
    public void onItemClick(TapeThemeAdapter adapter) {
        if (preAdapter != null&&preAdapter!=adapter){
            preAdapter.clearSelection();
        }
        preAdapter = adapter;
        TapeThemeCategory category = adapter.getCurrentCategory();
        int position = adapter.getSelectedPosition();
        ThemeType themeType = ThemeType.fromType(category.getType());
        int actualPosition = themeType.getOffset() + position;
        SystemProperties.set("persist.tape.mode.theme", String.valueOf(actualPosition));
        Intent intent = new Intent(MainActivity.ACTION_TAPE_CHANGE_MODE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Receives the first classic item view once it has been laid out. While the guide flag is
     * true, it clears old highlights so that repeated calls do not stack them. It then highlights
     * the back icon and the given item, each with its own tip and with dp sizes converted to
     * pixels.
     */
    @Override
    public void onItemDrew(View view) {
        sharedPreferencesUtil = new SharedPreferencesUtil(this, "guide");
        boolean isShowGuide = (boolean) sharedPreferencesUtil.getSharedPreference("is_show_guide", true);
        if (isShowGuide) {
            cl_guide.setVisibility(View.VISIBLE);
            guideView.clearAllHighlights();
            guideView.setParameters(new GuideView.GuideRectParameter(ivBack, 0, true),
                    new GuideView.GuideLineParameter(
                            CommonUtils.dpToPx(this, 20f),
                            CommonUtils.dpToPx(this, 150f),
                            CommonUtils.dpToPx(this, 10f),
                            3
                            , 1,
                            getString(R.string.guide_tip_back)
                    ));
            guideView.setParameters(new GuideView.GuideRectParameter(view, 0, false),
                    new GuideView.GuideLineParameter(
                            -CommonUtils.dpToPx(this, 30f),
                            CommonUtils.dpToPx(this, 150f),
                            CommonUtils.dpToPx(this, 10f)
                            , 2
                            , 1,
                            getString(R.string.guide_tip_select)));
            guideView.invalidate();
        }
    }
    /**
     * Offsets are running sums of the earlier array lengths in declaration order: CLASSIC 0,
     * SPECTRUM 4, CHRISTMAS 8, NEW_YEAR 11, SPRING_FESTIVAL 14. The global indices therefore run
     * from 0 to 16 with no gaps or overlaps.
     */
    enum ThemeType {
        CLASSIC(0, R.string.tape_theme_tab_classic, classicTheme, 0),
        SPECTRUM(1, R.string.tape_theme_category_spectrum, spectrumTheme, classicTheme.length),
        CHRISTMAS(2, R.string.tape_theme_category_christmas, christmasTheme, classicTheme.length + spectrumTheme.length),
        NEW_YEAR(3, R.string.tape_theme_category_new_year, newYearTheme, classicTheme.length + spectrumTheme.length + christmasTheme.length),
        SPRING_FESTIVAL(4, R.string.tape_theme_category_spring_festival, springFestivalTheme, classicTheme.length + spectrumTheme.length + christmasTheme.length + newYearTheme.length);

        private final int type;
        private final int nameResId;
        private final int[] themes;
        private final int offset;

        ThemeType(int type, int nameResId, int[] themes, int offset) {
            this.type = type;
            this.nameResId = nameResId;
            this.themes = themes;
            this.offset = offset;
        }

        public int getType() {
            return type;
        }

        public int getNameResId() {
            return nameResId;
        }

        public int[] getThemes() {
            return themes;
        }

        public int getOffset() {
            return offset;
        }

        /**
         * Uses a linear search and throws IllegalArgumentException for a type number that no
         * constant has.
         */
        public static ThemeType fromType(int type) {
            for (ThemeType themeType : ThemeType.values()) {
                if (themeType.type == type) {
                    return themeType;
                }
            }
            throw new IllegalArgumentException("Unknown theme type: " + type);
        }
    }

}
