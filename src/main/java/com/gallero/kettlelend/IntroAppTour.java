/*
 * Runs a five-page intro tour in a ViewPager. Each page is an inflated layout whose image Glide
 * loads by position, and a row of dot indicators tracks the current page. The page-change listener
 * keeps the dots and the previous and next buttons in step with the pager. Next advances one page;
 * on the last page it marks the tour as seen, opens Items2 and finishes this activity. The back
 * key is swallowed.
 */
package com.gallero.kettlelend;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.ArrayList;
import java.util.List;

public class IntroAppTour extends AppCompatActivity {
    CommonFunction cf;
    Shared_Preference shardPreference;

    /**
     * Sets the page count of both adapters and the number of dots. The literal 4 in the listeners
     * is the last index, so it has to change together with this value.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager pager;

    /**
     * Filled by addDots and indexed by page position in selectDot, so it must exist before the
     * first selectDot call.
     */
    private List<ImageView> dots;

    private AppCompatImageButton next;
    private AppCompatImageButton previous;


    //Function for StatusBar
    private void initToolbar() {
        //StatusBar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // On API 21 and later, this flag lets the window draw the status bar background, which
            // setStatusBarColor needs in order to take effect. Older versions keep the default
            // bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightGreen_Dark));
        }
    }

    //ACTIVITY LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_apptour);
        // Passing 0 removes the window animation style, so this window opens and closes without
        // transition animations.
        getWindow().setWindowAnimations(0);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        initToolbar();

        previous = (AppCompatImageButton) findViewById(R.id.btnprevious);
        next = (AppCompatImageButton) findViewById(R.id.btnnext);

        pager = (ViewPager) findViewById(R.id.viewpager);

        // The pager is driven by the view-based MyAdapter, not the fragment adapter below.
        PagerAdapter pagerAdapter = new MyAdapter();
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs on every page change. For example, landing on position 0 hides previous and
                // paints dot 0 white, and landing on 4 swaps next to the done icon.
                selectDot(position);


                // Hiding and disabling previous on the first page stops it from asking for
                // position -1.
                if (position == 0) {
                    previous.setVisibility(View.INVISIBLE);
                    previous.setClickable(false);
                }
                else {
                    previous.setVisibility(View.VISIBLE);
                    previous.setClickable(true);
                }

                // Index 4 is the last page, matching the next handler, which finishes the tour on
                // the same index.
                if (position == 4) {
                    next.setImageResource(R.drawable.introduction_ic_done);

                }
                else {

                    next.setImageResource(R.drawable.introduction_ic_arrow_next);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // onPageSelected does not fire for the page shown at start, so the dots are built and the
        // first one is selected by hand. addDots must come before selectDot because selectDot
        // reads the list.
        addDots();
        selectDot(0);

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = pager.getCurrentItem();

                // On the last page, the tour flag is stored as false and Items2 opens with
                // classname "login". finish() removes the tour from the back stack. On any other
                // page, the pager scrolls smoothly to the next index.
                if (i == 4) {
                    shardPreference.setAppTour(false);
                    Intent intent = new Intent(IntroAppTour.this, Items2.class);
                    intent.putExtra("classname", "login");
                    startActivity(intent);
                    finish();

                } else {
                    pager.setCurrentItem(i + 1, true);
                }
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Moves back one page with a smooth scroll. On page 0 the button is hidden and not
                // clickable.
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });

    }

    /**
     * Creates NUM_PAGES grey dots with 10-pixel side margins and adds each one to the dots layout
     * and to the list. A second call would add a second set to the layout and replace the list.
     */
    public void addDots() {
        dots = new ArrayList<ImageView>();
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dots);

        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.introduction_dot_transparent_grey2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            dotsLayout.addView(dot, params);

            dots.add(dot);
        }


    }

    /**
     * Repaints every dot: white for idx and grey for all others. An idx outside 0 to 4 leaves
     * every dot grey.
     */
    public void selectDot(int idx) {

        Resources res = getResources();
        for (int i = 0; i < NUM_PAGES; i++) {
            int drawableId = (i == idx) ? (R.drawable.introduction_dot_white2) : (R.drawable.introduction_dot_transparent_grey2);
            Drawable drawable = res.getDrawable(drawableId);
            dots.get(i).setImageDrawable(drawable);
        }

    }

    @Override
    public void onBackPressed() {

        return;
    }

    //Fragment class
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragment-based adapter. getCount caps positions at NUM_PAGES, so getItem is asked only
         * for 0 to 4, each mapped to a fragment built with its index and a page label.
         */
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AppIntro_Fragment2.newInstance(0, "Page # 1");
                case 1:
                    return AppIntro_Fragment3.newInstance(1, "Page # 2");
                case 2:
                    return AppIntro_Fragment4.newInstance(2, "Page # 3");
                case 3:
                    return AppIntro_Fragment5.newInstance(3, "Page # 4");

                case 4:
                    return AppIntro_Fragment6.newInstance(4, "Page # 5");
                case 5:
                    return AppIntro_Fragment7.newInstance(5, "Page # 6");
                case 6:
                    return AppIntro_Fragment8.newInstance(6, "Page # 7");
                case 7:
                    return AppIntro_Fragment9.newInstance(7, "Page # 8");
                case 8:
                    return AppIntro_Fragment10.newInstance(8, "Page # 9");
                case 9:
                    return AppIntro_Fragment1.newInstance(9, "Page # 10");
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based: position 0 gives "Page 0", while getItem labels the same page
            // "Page # 1".
            return "Page " + position;
        }

    }

    /**
     * View-based adapter. Each page's view is also the key object that the pager hands back to
     * isViewFromObject and destroyItem.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the view is added to the pager just below, before it is
            // returned.
            View view = inflater.inflate(R.layout.apptour, null);


            ImageView image = (ImageView) view.findViewById(R.id.ivimage);

            // Each of positions 0 to 4 loads its own drawable into a GlideDrawableImageViewTarget,
            // which starts the drawable if it is animated. Any other position leaves the image
            // empty.
            switch (position) {
                case 0:
                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(image);
                    Glide.with(IntroAppTour.this).load(R.drawable.a_01_howitworks_master).into(imageViewTarget);
                    break;
                case 1:
                    GlideDrawableImageViewTarget imageViewTarget1 = new GlideDrawableImageViewTarget(image);
                    Glide.with(IntroAppTour.this).load(R.drawable.a_02_3steptoborrow_master).into(imageViewTarget1);
                    break;
                case 2:
                    GlideDrawableImageViewTarget imageViewTarget2 = new GlideDrawableImageViewTarget(image);
                    Glide.with(IntroAppTour.this).load(R.drawable.a_03_3steptolend_master).into(imageViewTarget2);
                    break;
                case 3:
                    GlideDrawableImageViewTarget imageViewTarget3 = new GlideDrawableImageViewTarget(image);
                    Glide.with(IntroAppTour.this).load(R.drawable.a_04_addfriend_master).into(imageViewTarget3);
                    break;
                case 4:
                    GlideDrawableImageViewTarget imageViewTarget4 = new GlideDrawableImageViewTarget(image);
                    Glide.with(IntroAppTour.this).load(R.drawable.a_05_addloops_master).into(imageViewTarget4);

                    break;
            }

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        /**
         * Removes the same view that instantiateItem added, found through the key object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

}
