/*
 * Shows five tutorial images in a ViewPager and leaves for MainActivity only when the user flings
 * left on the last page. onPageSelected records the current page. dispatchTouchEvent sends every
 * touch to a GestureDetector whose listener is the pager adapter itself, and its onFling checks
 * that page. On leaving, the adapter first releases its decoded bitmaps and then finishes the
 * activity. The back button is swallowed, so the final fling is the only way out.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbetra.lpaca.util.BitmapUtil;
import org.apache.commons.collections4.CollectionUtils;

/**
 * チュートリアルActivity
 * <p/>
 * 最後のページを左にスライドするとメイン画面へ移行
 */
public class TutorialActivity extends AppCompatActivity {

    /** CurrentPage */
    private int currentPage;

    /** GestureDetector */
    private GestureDetector gestureDetector;

    /** pagerAdapter */
    private TutorialPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager pager = ButterKnife.findById(this, R.id.viewPager);
        pagerAdapter = new TutorialPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The adapter doubles as the gesture listener, so onFling can read currentPage and
        // getCount directly.
        gestureDetector = new GestureDetector(this, pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // The only place that sets currentPage, which onFling compares with the last
                // index.
                currentPage = position;
            }

        });
        pager.setAdapter(pagerAdapter);

    }

    /**
     * Back does nothing, so the final fling is the only way out of the tutorial.
     */
    @Override
    public void onBackPressed() {

        // NOP
    }

    /**
     * タッチイベントをジェスチャー検出にも渡す
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The gesture listener methods return false, so the detector watches the touches while the
        // pager still receives them and can scroll.
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    /**
     * <code>TutorialPagerAdapter</code>
     */
    private class TutorialPagerAdapter extends PagerAdapter implements GestureDetector.OnGestureListener {

        /** sampleSize */
        private final int sampleSize = 2;

        /** ビットマップ */
        final List<Bitmap> bitmaps;

        /** レイアウトインフレータ */
        LayoutInflater inflater;

        /**
         * コンストラクタ
         */
        TutorialPagerAdapter() {

            // All five images are decoded up front with a sample size of 2 and stay in memory
            // until releaseBitmaps; the list order is the page order.
            bitmaps = new ArrayList<>();
            bitmaps.add(BitmapUtil.decodeSampledBitmap(getResources(), R.drawable.tutorial_1, sampleSize));
            bitmaps.add(BitmapUtil.decodeSampledBitmap(getResources(), R.drawable.tutorial_2, sampleSize));
            bitmaps.add(BitmapUtil.decodeSampledBitmap(getResources(), R.drawable.tutorial_3, sampleSize));
            bitmaps.add(BitmapUtil.decodeSampledBitmap(getResources(), R.drawable.tutorial_4, sampleSize));
            bitmaps.add(BitmapUtil.decodeSampledBitmap(getResources(), R.drawable.tutorial_5, sampleSize));
            notifyDataSetChanged();
            inflater = LayoutInflater.from(TutorialActivity.this);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A new view is inflated for each page. It is returned as its own key, which is why
            // isViewFromObject compares the view with the object.
            View view = inflater.inflate(R.layout.tutorial, null);
            ImageView tutorial = ButterKnife.findById(view, R.id.tutorial);
            tutorial.setImageBitmap(bitmaps.get(position));
            container.addView(view);
            return view;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Undoes instantiateItem by removing the same view the pager was given.
            container.removeView((View) object);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {

            // 5 after construction, and 0 once releaseBitmaps has cleared the list.
            return !CollectionUtils.isEmpty(bitmaps) ? bitmaps.size() : 0;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view.equals(object);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent e) {

            // Returning false claims no touches, so the pager keeps receiving them.
            return false;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
         */
        @Override
        public void onShowPress(MotionEvent e) {

            // NOP
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent,
         * android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent e) {

            // NOP
        }

        /*
         * (非 Javadoc)
         *
         * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
         * android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // With five pages the last index is 4. A negative velocityX is a leftward fling, so
            // only a left fling on page 4 leaves; a right fling, or any fling on pages 0 to 3,
            // does nothing here.
            if (currentPage == getCount() - 1 && velocityX < 0.0f) {
                // The bitmaps are released before finishing, since the activity will not show them
                // again.
                pagerAdapter.releaseBitmaps();
                finish();
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
            }
            // Still returns false, so the pager handles the same fling normally.
            return false;
        }

        /**
         * ビットマップリリース
         */
        void releaseBitmaps() {

            // Runs only while the list has items, so a second call leaves the already-null
            // inflater as it is.
            if (!CollectionUtils.isEmpty(bitmaps)) {
                bitmaps.clear();
                inflater = null;
            }
        }

    }

}
