/*
 * Draws a page-curl over a child page view: a step value mTimeStep, normally 0 to timeSteps,
 * becomes a fold pivot X. From that pivot, computePageTurn and secondHalfPageTurn build three
 * closed paths (the flat front, the folded-over back and the uncovered background) plus a rotation
 * angle and shadow placement. When the page's state reports a turn, dispatchDraw refreshes that
 * geometry before the children draw, then paints background, back page and shadows over them.
 * Steps come from stepPageTurn or from startAutoScroll's Scroller, which computeScroll polls until
 * it finishes and then reports to the page. In mCorner, bit 1 means a right-hand corner and bit 2
 * a top corner, and createShadowDrawable must run before shadows are drawn.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 페이지 넘김을 관리한다.
 *
 */
public class PageTurner extends RelativeLayout {

    /**
     * Extra height added to the page's bottom only when drawNoSpreadBackPage positions the back
     * page in portrait; set through setScrollableAreaHeight.
     */
    public float scrollableAreaHeight = 0;

    /**
     * 페이지의 모서리.
     */
    public static final int CORNER_BOTTOM_LEFT = 0;
    /**
     * 페이지의 모서리.
     */
    public static final int CORNER_BOTTOM_RIGHT = 1;
    /**
     * 페이지의 모서리.
     */
    public static final int CORNER_TOP_LEFT = 2;
    /**
     * 페이지의 모서리.
     */
    public static final int CORNER_TOP_RIGHT = 3;

    /**
     * 보통 넘김.
     */
    public static final int TURN_NORMAL = 0;
    /**
     * 스프레드 넘김.
     */
    public static final int TURN_SPREAD = 1;
    /**
     * 스프레드 없는 넘김.
     */
    public static final int TURN_NO_SPREAD = 2;

    /**
     * 페이지 좌우 여백.
     */
    public int marginWidth = 0;

    /**
     * 페이지 상하 여백.
     */
    public int marginHeight = 0;

    /**
     * Current page turn mode.
     */
    private int turnMode = TURN_NORMAL;

    /**
     * false인 경우, 페이지 넘김 불가.
     */
    private boolean turnable = true;

    /**
     * 넘김 단계의 최대값.
     */
    public int timeSteps = 480;

    /**
     * 넘기는 페이지의 영역.
     */
    private Rect mChildRect = new Rect();

    /**
     * Corner of the page being turned.
     */
    private PointF mPageTurnCorner = new PointF();

    /**
     * Corner opposite to the turned corner.
     */
    private PointF mOppositeCorner = new PointF();

    /**
     * Width and height of turned page.
     */
    private PointF mPageDim = new PointF();

    /**
     * The angle of turned page.
     */
    private float mRotation;

    /**
     * Corner of turned page.
     */
    private int mCorner;

    /**
     * X position of the fold pivot.
     */
    private float mPivotX;

    /**
     * 페이지 넘기는 단계수.
     */
    public int mTimeStep;

    /**
     * 마지막으로 그린 넘김 단계.
     */
    private int mDrawnTimeStep;

    /**
     * Set by startAutoScroll and cleared by cancelPageTurn; computeScroll reports the end of the
     * turn to the page while this is true and the scroller has finished.
     */
    public boolean mIsScrolling = false;

    /**
     * 넘기는 페이지의 뒷면.
     */
    private Drawable mBackPage;

    /**
     * 배경 드로어블 페이지.
     */
    private Drawable mPageBackground;

    /**
     * 넘기는 중 잘라낼 경로.
     */
    private Path mClipPath;

    /**
     * Part of the turning page still lying flat, rebuilt on every new step; dispatchDraw passes it
     * to setClipPath and the paper shadow is clipped to it.
     */
    private Path mForegroundPath;

    /**
     * Outline of the folded flap, placed with mOuterOffsetX and mOuterOffsetY; the back-page
     * drawing is clipped to it.
     */
    private Path mBackPagePath;

    /**
     * Area the fold uncovers, where mPageBackground is painted under the flap.
     */
    private Path mBackgroundPath;

    /**
     * Both constructors create the scroller, and startAutoScroll and computeScroll rely on it.
     */
    private Scroller mScroller;

    /**
     *
     * デフォルトコンストラクタ.
     */
    public PageTurner(Context context) {
        super(context);
        mScroller = new Scroller(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト。
     * @param attrs   レイアウト属性。
     */
    public PageTurner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    /**
     * Gradient stops for the side shadows built in createShadowDrawable: a partly transparent dark
     * colour fading to a fully transparent one.
     */
    int[] mBackPageColors;

    /**
     * Paper shadow drawn just left of the flap's bounds when isToRight() is true; its gradient
     * runs right to left.
     */
    private GradientDrawable mBackPageLeftShadowLR;

    /**
     * Paper shadow drawn in a 20-pixel strip right of the flap's bounds when isToRight() is false.
     */
    private GradientDrawable mBackPageLeftShadowRL;


    /**
     * Shadow cast on the uncovered background along the fold when the turn is not toward the
     * right.
     */
    private GradientDrawable mBackgroundShadowRL;

    /**
     * Shadow cast on the uncovered background along the fold when isToRight() is true.
     */
    private GradientDrawable mBackgroundShadowLR;



    int[] mForeShadowColors;

    private GradientDrawable mBackPageRightShadowLR;

    private GradientDrawable mBackPageRightShadowRL;


    /**
     * Gradient stops for the strip below the flap, the same colours as the side shadows.
     */
    int[] mForeBackShadowColors;

    /**
     * Drawn in a 20-pixel band under the flap's bounds, running top to bottom.
     */
    private GradientDrawable mBackPageBottomShadow;


    /**
     * View id searched among this layout's descendants; onFinishInflate and startPageTurn skip the
     * search when it is -1.
     */
    private int mPageId;
    /**
     * The page being turned. Its mState flags (turning, stepping, single tap, spread, orientation)
     * steer most branches here, and stepPageTurn, cancelPageTurn and the draw helpers use it
     * directly, so it must be set before they run.
     */
    private RichPageView mPage;

    /**
     * When set, computePageTurn takes the page's full bounds and the fold becomes a vertical line
     * with zero skew, as in TURN_NO_SPREAD and single taps; drawShadow also leaves the background
     * shadow unrotated.
     */
    private boolean mIsMidMoveAction;

    /**
     * Direction last passed to startAutoScroll (1 and 0 are handled), handed back to the page when
     * the scroll ends.
     */
    private int mCourse = 0;

    /**
     * Page's left and top inside this layout, refreshed by computePageTurn; back-page, background
     * and shadow geometry add them, while the foreground path is built without them.
     */
    private int mOuterOffsetX;
    private int mOuterOffsetY;

    /**
     * Looks the page up at once and registers this turner on it; if the view is not yet in the
     * hierarchy, onFinishInflate and startPageTurn repeat the lookup with the stored id.
     */
    public void setPageId(int pageId) {
        mPageId = pageId;
        mPage = findViewById(pageId);
        if (mPage != null) {
            mPage.setPageTurner(this);
        }
    }

    public int getPageId() {
        return mPageId;
    }

    /**
     * Unlike setPageId, this does not call setPageTurner on the page.
     */
    public void setPage(RichPageView page) {
        mPage = page;
    }

    public RichPageView getPage() {
        return mPage;
    }

    void setClipPath(final Path clipPath) {
        mClipPath = clipPath;
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation finishes, so an id set before then is resolved here
        // and the page is linked back to this turner.
        super.onFinishInflate();
        if (mPageId != -1) {
            mPage = findViewById(mPageId);
            if (mPage != null) {
                mPage.setPageTurner(this);
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Geometry must be refreshed before the children draw so the clip path matches the current
        // step; computePageTurn returns false when the step was already drawn, leaving the
        // previous paths in place.
        if (mPage != null && mPage.mState.mIsTurningPage) {
            if (computePageTurn()) {
                setClipPath(mForegroundPath);
            }
        }

        // Children draw first; the curl layers below are painted on top of them.
        super.dispatchDraw(canvas);

        // Order matters: each later layer covers the earlier one, so the flap sits over the
        // background and the shadows over both.
        if (mPage != null && mPage.mState.mIsTurningPage) {
            drawBackground(canvas);
            drawBackPage(canvas);
            drawShadow(canvas);

        }
    }

    /**
     * Bit 1 set means a right-hand corner (what isToRight tests) and bit 2 a top corner, matching
     * the CORNER_ constants.
     */
    public int getCorner() {
        return mCorner;
    }

    public void setCorner(int corner) {
        mCorner = corner;
    }

    public void setMidMoveAction(boolean mIsMidMoveAction) {
        this.mIsMidMoveAction = mIsMidMoveAction;
    }

    public boolean isMidMoveAction() {
        return mIsMidMoveAction;
    }


    public void startPageTurn() {
        // A page that was not found at inflation is looked up again here.
        if (mPage == null && mPageId != -1) {
            // 페이지가 아직 없으면 ID로 찾는다.
            mPage = findViewById(mPageId);
        }
        if (mPage == null) {
            return;
        }

        // 페이지를 넘기고 있음을 표시하고, 페이지를 넘기는 단계는 0이다.
        mPage.mState.mIsTurningPage = true;
        mTimeStep = 0;
        // -1 keeps computePageTurn from treating step 0 as already drawn.
        mDrawnTimeStep = -1;
    }

    /**
     * Next step in page turn.
     *
     * @param timeStep 페이지를 넘기는 단계.
     */
    public void stepPageTurn(final int timeStep) {
        // While turning is disabled, steps are dropped; otherwise the step is stored and the
        // geometry is computed later, in dispatchDraw.
        if (!getTurnable()) {
            return;
        }
        // 인수 페이지 넘김 수 업데이트.
        mTimeStep = timeStep;
        // 페이지 넘기는 전처리가 되지 않은 경우.
        if (!mPage.mState.mStepping) {
            // 단계 처리 중임을 표시하고, 페이지 넘김 준비를 한다.
            mPage.mState.mStepping = true;
            // startPageTurn sets mTimeStep back to 0, so the first step after a reset is drawn as
            // step 0 rather than the value passed in.
            startPageTurn();
        }
        invalidate();
    }

    /**
     * Cancel page turn.
     */
    public void cancelPageTurn() {
        // Clearing mIsTurningPage stops dispatchDraw overlaying the curl, and clearing mStepping
        // makes the next stepPageTurn run startPageTurn again.
        mPage.mState.mIsTurningPage = false;
        mPage.mState.mStepping = false;
        mPage.mState.mIsSingleTap = false;
        mIsScrolling = false;
        mIsTurnNextPage = false;
        invalidate();
    }

    /**
     * Step through page turn, updating parameters.
     *
     * @return {@code true} 파라미터 업데이트.
     */
    private boolean computePageTurn() {
        // 이미 그린 단계이거나 한계를 넘은 단계라면 처리를 종료한다.
        if ((mPage.mState.mIsSpread && !mPage.mState.isPortrait() && !mPage.mState.mIsSingleTap)) {
            // Spread turns in landscape without a single tap stop once the step passes timeSteps;
            // other modes only skip a repeated step, because in landscape no-spread the step is a
            // pixel offset that can exceed timeSteps.
            if (mDrawnTimeStep == mTimeStep || mTimeStep > timeSteps) {
                return false;
            }
        } else {
            if (mDrawnTimeStep == mTimeStep) {
                return false;
            }
        }

        if (mPage == null) {
            return false;
        }

        // 페이지 넘김 계산을 한다.
        mDrawnTimeStep = mTimeStep;
        // getDrawingRect spans scrollX to scrollX plus width and scrollY to scrollY plus height;
        // right and bottom are used below as the page's width and height.
        mPage.getDrawingRect(mChildRect);

        // 스프레드 없는 넘김, Mid Move Action, SingleTap의 경우에는 페이지의 위치 전체를 얻는다.
        if (turnMode == TURN_NO_SPREAD
                || mIsMidMoveAction
                || mPage.mState.mIsSingleTap) {
            // In these modes the rect is the page's position in this layout instead, so right and
            // bottom also include its left and top.
            mChildRect.set(mPage.getLeft(), mPage.getTop(), mPage.getRight(), mPage.getBottom());
        }

        // The page's offset within this layout, applied to the back-page and
        // background paths.
        mOuterOffsetX = mPage.getLeft();
        mOuterOffsetY = mPage.getTop();
        float width = mChildRect.right;
        // A spread shows two pages side by side, so one page is half the rect, e.g. 1200 becomes
        // 600.
        if (turnMode == TURN_SPREAD) {
            width = mChildRect.right / 2;
        }
        float height = mChildRect.bottom;

        if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
            // Here the step is a pixel offset from the left margin: step 300 with marginWidth 20
            // puts the pivot at 320.
            mPivotX = mTimeStep + getMarginWidth();
        } else {
            // mTimeStep(0~timeSteps)を 0→width に対応させる
            mPivotX = (float) mTimeStep / (float) timeSteps * width;
        }

        // New paths each step; secondHalfPageTurn appends the outlines to them.
        mForegroundPath = new Path();
        mBackPagePath = new Path();
        mBackgroundPath = new Path();

        // Fold-line terms: with width 600 and pivot 300, ad = 600 / (300 - 600) = -2 and b = 300 *
        // -2 = -600. When the pivot equals width, float division yields an infinite value instead
        // of throwing.
        float ad = width / (mPivotX - width);
        float b = mPivotX * ad;

        // 넘기는 모서리
        mPageTurnCorner.x = 0;
        mPageTurnCorner.y = height;

        // 마주 보는 모서리
        mOppositeCorner.x = width;
        if (turnMode == TURN_SPREAD && mPage.mState.mIsSingleTap) {
            mOppositeCorner.x = width * 2;
        }
        mOppositeCorner.y = 0;

        float x = mPivotX;
        // Right-hand corner: the turning corner moves to the right edge, or the far edge of a
        // spread, and x is mirrored, e.g. pivot 100 on width 600 gives x = 500.
        if ((mCorner & 1) != 0) {
            mPageTurnCorner.x = width;
            if (turnMode == TURN_SPREAD) {
                mPageTurnCorner.x = width * 2;
            }
            mOppositeCorner.x = 0;
            x = width - x;
        }
        // Top corner: the turning and opposite corners swap rows, so the fold is measured from y =
        // 0.
        if ((mCorner & 2) != 0) {
            mPageTurnCorner.y = 0;
            mOppositeCorner.y = height;
        }

        mPageDim.x = width;
        mPageDim.y = height;
        // secondHalfPageTurn fills the paths and shadow fields and returns the fold's skew; atan
        // turns it into radians and the next line into negated degrees for canvas.rotate.
        mRotation = (float) Math.atan(secondHalfPageTurn(mPageDim, mPageTurnCorner,
                mOppositeCorner, x, ad, b));
        mRotation = (float) (-mRotation * 180.0 / Math.PI);

        return true;
    }

    /**
     * Background fold-shadow placement, written by secondHalfPageTurn and read by drawShadow and
     * drawSpreadShadow.
     */
    private float bgShadowSlope;
    private float bgShadowPivotX;
    private float bgShadowPivotY;
    private float bgShadowRotation;
    private float bgShadowLength;

    private float secondHalfPageTurn(final PointF mPageDim, final PointF mPageTurnCorner,
                                     final PointF mOppositeCorner, final float x, final float ad, final float b) {

        float w, h;
        w = mPageDim.x;
        h = mPageDim.y;
        // 페이지 기준 오프셋 (항상 0)
        int offsetX, offsetY;
        offsetX = mPage.getLeft() - mPage.getLeft();
        offsetY = mPage.getTop() - mPage.getTop();

        // j is where the fold meets the edge opposite the turned corner: w 600, h 800, pivot 300
        // gives j = 600 - 1400 * 300 / 600 = -100.
        float j = w - (w + h) * (w - mPivotX) / w;
        // Same example: ad + 1/ad = -2.5, so pivotT = -1200 / -2.5 = 480, t = 480 / -2 + 800 = 560
        // and ty = 240.
        float pivotT = (float) (b * 2.0 / (ad + 1.0 / ad));
        float t = pivotT / ad + h;
        float ty = h - t;

        // Continuing: skew_y = 240 / (480 - 300) ≈ 1.33, g = (600 - (800 + 133.3)) / (1.33 + 0.75)
        // = -160 and k = (-100 + 160) * 1.33 = 80; (g, k) and (pivotT, ty) are corners of the
        // folded flap.
        float skew_y = ty / (pivotT - mPivotX);
        float g = (float) ((-b - (h - j * skew_y)) / (skew_y + 1.0 / skew_y));
        float k = (j - g) * skew_y;

        // 오른쪽 모서리의 경우 좌우 반전
        if ((mCorner & 1) != 0) {
            j = w - j;
            g = w - g;
            pivotT = w - pivotT;
            skew_y = -skew_y;
        }
        // 위쪽 모서리의 경우 상하 반전
        float jy;
        // A top corner flips the flap vertically; a bottom corner starts the fold at y = 0 and
        // uses t as the flap's y.
        if ((mCorner & 2) != 0) {
            jy = h;
            k = h - k;
            skew_y = -skew_y;
        } else {
            ty = t;
            jy = 0;
        }
        // These turns fold along a vertical line at x, so the skew and the returned rotation are
        // zero.
        if (turnMode == TURN_NO_SPREAD || mIsMidMoveAction || mPage.mState.mIsSingleTap) {
            j = x;
            skew_y = 0;
        }

        // -----------------------------
        // 그려야 할 그림자에 대해 계산을 한다.
        // -----------------------------

        // 그림자의 기울기
        bgShadowSlope = (mPageTurnCorner.y - jy) / (x - j);
        // 그림자의 중심점
        if (turnMode == TURN_SPREAD) {
            // In a spread, a turn toward the right happens on the right page, one page width w
            // further along.
            if (isToRight()) {
                bgShadowPivotX = mOuterOffsetX + w + x;
            } else {
                bgShadowPivotX = mOuterOffsetX - marginWidth + x;
            }
        } else {
            if (isToRight()) {
                bgShadowPivotX = mOuterOffsetX + marginWidth + x;
            } else {
                bgShadowPivotX = mOuterOffsetX - marginWidth + x;
            }
        }
        bgShadowPivotY = mOuterOffsetY + mPageTurnCorner.y;
        // bgShadowの向きは、ページのめくれと同じ角度にする。
        if (isToRight()) {
            // Both branches turn the fold slope into a rotation 90 degrees off the fold angle, so
            // the shadow strip lies along the fold.
            bgShadowRotation = 90
                    - (float) (-(float) Math.atan(bgShadowSlope) * 180.0 / Math.PI);
        } else {
            bgShadowRotation = (float) (-(float) Math.atan(bgShadowSlope)
                    * 180.0 / Math.PI) + 90;
        }
        // bgShadowの長さは対角線の長さにする。
        bgShadowLength = (float) Math.hypot(w, h);
        // 가로 방향이고 스프레드가 아닐 때는 높이로 한다.
        if (mPage.mState.isLandscape() && !mPage.mState.mIsSpread) {
            bgShadowLength = h;
        }

        // The four branches build the same three outlines and differ only in horizontal offset: a
        // rightward spread adds one page width w, a single page adds or subtracts marginWidth.
        if (turnMode == TURN_SPREAD) {
            if (isToRight()) {
                // mForegroundPath設定
                mForegroundPath.moveTo(offsetX + j, offsetY + jy);

                mForegroundPath.lineTo(mOppositeCorner.x + offsetX, mOppositeCorner.y + offsetY);

                mForegroundPath.lineTo(mOppositeCorner.x + offsetX, mPageTurnCorner.y + offsetY);

                mForegroundPath.lineTo(offsetX + w + x, offsetY + mPageTurnCorner.y);

                mForegroundPath.lineTo(offsetX + w + j, offsetY + jy);

                // mBackPagePath設定
                mBackPagePath.moveTo(mOuterOffsetX + w + j, mOuterOffsetY + jy);
                // A single tap folds straight, so the flap is a rectangle from the fold to the
                // opposite edge.
                if (mPage.mState.mIsSingleTap) {
                    mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x, mOuterOffsetY + mOppositeCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x,
                            mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + w + j, mOuterOffsetY + mPageTurnCorner.y);
                } else {
                    // Otherwise the flap runs through the mirrored corner points (g, k) and
                    // (pivotT, ty) computed above.
                    mBackPagePath.lineTo(mOuterOffsetX + w + g, mOuterOffsetY + k);
                    mBackPagePath.lineTo(mOuterOffsetX + w + pivotT, mOuterOffsetY + ty);
                    mBackPagePath.lineTo(mOuterOffsetX + w + x,
                            mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + w + j, mOuterOffsetY + jy);
                }

                // 경로 mBackground
                float backgroundX = j;
                float backgroundY = jy;
                // Only this branch clamps the background start, keeping its corner inside the page
                // when the fold's end lies past the top or left edge, e.g. j = -100 becomes 0.
                if (backgroundX < 0) {
                    backgroundX = 0;
                }
                if (backgroundY < 0) {
                    backgroundY = 0;
                }

                mBackgroundPath.moveTo(mOuterOffsetX + w + backgroundX, mOuterOffsetY + backgroundY);
                mBackgroundPath.lineTo(mOuterOffsetX + w + x, mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + w + mPageTurnCorner.x, mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + w + mPageTurnCorner.x, mOuterOffsetY + mOppositeCorner.y);

                mBackgroundPath.lineTo(mOuterOffsetX + w + backgroundX, mOuterOffsetY + backgroundY);
            } else {
                // mForegroundPath設定
                mForegroundPath.moveTo(offsetX + j, offsetY + jy);
                mForegroundPath.lineTo(w + offsetX + mOppositeCorner.x, mOppositeCorner.y + offsetY);
                mForegroundPath.lineTo(w + offsetX + mOppositeCorner.x, mPageTurnCorner.y + offsetY);
                mForegroundPath.lineTo(offsetX + x, offsetY + mPageTurnCorner.y);
                mForegroundPath.lineTo(offsetX + j, offsetY + jy);

                // mBackPagePath設定
                mBackPagePath.moveTo(mOuterOffsetX + j, mOuterOffsetY + jy);
                if (mPage.mState.mIsSingleTap) {
                    mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x, mOuterOffsetY + k);
                    mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x,
                            mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + j, mOuterOffsetY + mPageTurnCorner.y);
                } else {
                    mBackPagePath.lineTo(mOuterOffsetX + g, mOuterOffsetY + k);
                    mBackPagePath.lineTo(mOuterOffsetX + pivotT, mOuterOffsetY + ty);
                    mBackPagePath.lineTo(mOuterOffsetX + x, mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + j, mOuterOffsetY + jy);
                }

                // mBackground設定
                mBackgroundPath.moveTo(mOuterOffsetX + j, mOuterOffsetY + jy);
                mBackgroundPath.lineTo(mOuterOffsetX + x, mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + mPageTurnCorner.x, mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + mPageTurnCorner.x, mOuterOffsetY + mOppositeCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + j, mOuterOffsetY + jy);
            }
        } else {
            if (isToRight()) {
                // mForegroundPath設定
                mForegroundPath.moveTo(marginWidth + offsetX + j, offsetY + jy);

                mForegroundPath.lineTo(marginWidth + offsetX + mOppositeCorner.x, mOppositeCorner.y + offsetY);
                mForegroundPath.lineTo(marginWidth + offsetX + mOppositeCorner.x, mPageTurnCorner.y + offsetY);
                mForegroundPath.lineTo(marginWidth + offsetX + x, offsetY + mPageTurnCorner.y);
                mForegroundPath.lineTo(offsetX + marginWidth + j, offsetY + jy);

                // mBackPagePath設定
                mBackPagePath.moveTo(mOuterOffsetX + marginWidth + j, mOuterOffsetY + jy);
                // Straight-fold modes draw the flap as a rectangle; in landscape no-spread the
                // opposite edge is taken without the margin.
                if (turnMode == TURN_NO_SPREAD || mIsMidMoveAction || mPage.mState.mIsSingleTap) {
                    if (turnMode == TURN_NO_SPREAD && mPage.mState.isLandscape()) {
                        mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x, mOuterOffsetY + mOppositeCorner.y);
                        mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x,
                                mOuterOffsetY + mPageTurnCorner.y);
                    } else {
                        mBackPagePath.lineTo(mOuterOffsetX + marginWidth + mOppositeCorner.x, mOuterOffsetY + mOppositeCorner.y);
                        mBackPagePath.lineTo(mOuterOffsetX + marginWidth + mOppositeCorner.x,
                                mOuterOffsetY + mPageTurnCorner.y);
                    }
                    mBackPagePath.lineTo(mOuterOffsetX + marginWidth + j,
                            mOuterOffsetY + mPageTurnCorner.y);

                } else {
                    mBackPagePath.lineTo(mOuterOffsetX + marginWidth + g, mOuterOffsetY + k);
                    mBackPagePath.lineTo(mOuterOffsetX + marginWidth + pivotT, mOuterOffsetY + ty);
                    mBackPagePath.lineTo(mOuterOffsetX + marginWidth + x,
                            mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX + marginWidth + j, mOuterOffsetY + jy);
                }

                // 경로 mBackground
                mBackgroundPath.moveTo(mOuterOffsetX + marginWidth + j, mOuterOffsetY + jy);
                mBackgroundPath.lineTo(mOuterOffsetX + marginWidth + x,
                        mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + marginWidth + mPageTurnCorner.x, mOuterOffsetY + mPageTurnCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + marginWidth + mPageTurnCorner.x, mOuterOffsetY + mOppositeCorner.y);
                mBackgroundPath.lineTo(mOuterOffsetX + marginWidth + j, mOuterOffsetY + jy);
            } else {
                // mForegroundPath設定
                mForegroundPath.moveTo(offsetX - marginWidth + j, offsetY + jy);
                mForegroundPath.lineTo(offsetX - marginWidth + mOppositeCorner.x, mOppositeCorner.y + offsetY);
                mForegroundPath.lineTo(offsetX - marginWidth + mOppositeCorner.x, mPageTurnCorner.y + offsetY);
                mForegroundPath.lineTo(offsetX - marginWidth + x, offsetY + mPageTurnCorner.y);
                mForegroundPath.lineTo(offsetX - marginWidth + j, offsetY + jy);

                // mBackPagePath設定
                mBackPagePath.moveTo(mOuterOffsetX - marginWidth + j, mOuterOffsetY + jy);
                if (turnMode == TURN_NO_SPREAD || mIsMidMoveAction || mPage.mState.mIsSingleTap) {
                    if (turnMode == TURN_NO_SPREAD && mPage.mState.isLandscape()) {
                        mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x, mOuterOffsetY + mOppositeCorner.y);
                        mBackPagePath.lineTo(mOuterOffsetX + mOppositeCorner.x,
                                mOuterOffsetY + mPageTurnCorner.y);
                    } else {
                        mBackPagePath.lineTo(mOuterOffsetX - marginWidth + mOppositeCorner.x,
                                mOuterOffsetY + mOppositeCorner.y);
                        mBackPagePath.lineTo(mOuterOffsetX - marginWidth + mOppositeCorner.x,
                                mOuterOffsetY + mPageTurnCorner.y);
                    }
                    mBackPagePath.lineTo(mOuterOffsetX - marginWidth + j,
                            mOuterOffsetY + mPageTurnCorner.y);
                } else {
                    mBackPagePath.lineTo(mOuterOffsetX - marginWidth + g, mOuterOffsetY + k);
                    mBackPagePath.lineTo(mOuterOffsetX - marginWidth + pivotT, mOuterOffsetY + ty);
                    mBackPagePath.lineTo(mOuterOffsetX - marginWidth + x,
                            mOuterOffsetY + mPageTurnCorner.y);
                    mBackPagePath.lineTo(mOuterOffsetX - marginWidth + j, mOuterOffsetY + jy);
                }

                // 経路 mBackground
                mBackgroundPath.moveTo(mOuterOffsetX - marginWidth + j, mOuterOffsetY + jy);
                mBackgroundPath.lineTo(mOuterOffsetX - marginWidth + x,
                        mOuterOffsetY + mPageTurnCorner.y);

                mBackgroundPath.lineTo(mOuterOffsetX - marginWidth + mPageTurnCorner.x, mOuterOffsetY + mPageTurnCorner.y);

                mBackgroundPath.lineTo(mOuterOffsetX - marginWidth + mPageTurnCorner.x, mOuterOffsetY + mOppositeCorner.y);

                mBackgroundPath.lineTo(mOuterOffsetX - marginWidth + j, mOuterOffsetY + jy);
            }
        }
        return skew_y;
    }

    private void drawBackground(Canvas canvas) {
        // save and restore confine the clip and translation to this layer, so the next layer draws
        // unclipped.
        canvas.save();
        // 下の背景を描画、最背面
        canvas.clipPath(mBackgroundPath, android.graphics.Region.Op.INTERSECT);
        // No-spread pages follow the page's vertical translation, and in landscape also the top
        // margin.
        if (turnMode == TURN_NO_SPREAD) {
            if (mPage.mState.isLandscape()) {
                canvas.translate(mOuterOffsetX,
                        mOuterOffsetY - (mChildRect.bottom - mChildRect.bottom) - marginHeight + mPage.getTranslateY());
            } else {
                canvas.translate(mOuterOffsetX,
                        mOuterOffsetY - (mChildRect.bottom - mChildRect.bottom) + mPage.getTranslateY());
            }
        } else {
            canvas.translate(mOuterOffsetX, mOuterOffsetY);
        }

        if (mPageBackground != null) {
            if (turnMode == TURN_NO_SPREAD) {
                if (mPage.mState.isLandscape()) {
                    mPageBackground.setBounds(marginWidth, marginHeight,
                            mChildRect.right - marginWidth, mChildRect.bottom - marginHeight);
                } else {
                    // Portrait keeps the page drawable's aspect: a 1000 × 1500 drawable in a
                    // 600-wide rect gives bottom 0.6 × 1500 = 900; the drawable needs a nonzero
                    // right bound.
                    mPageBackground.setBounds(marginWidth, marginHeight,
                            mChildRect.right - marginWidth, (int) (((float) mChildRect.right
                                    / mPage.getDrawable().getBounds().right) * mPage.getDrawable().getBounds().bottom));
                }
            } else {
                mPageBackground.setBounds(marginWidth, marginHeight, mChildRect.right - marginWidth,
                        mChildRect.bottom - marginHeight);
            }

            mPageBackground.draw(canvas);
        }
        canvas.restore();
    }

    private void drawBackPage(Canvas canvas) {
        // TURN_NORMAL and TURN_SPREAD are tested first, so mid-move and single-tap reach the third
        // branch only when turnMode is neither.
        if (turnMode == TURN_NORMAL) {
            drawNomalBackPage(canvas);
        } else if (turnMode == TURN_SPREAD) {
            drawSpreadBackPage(canvas);
        } else if (turnMode == TURN_NO_SPREAD || mIsMidMoveAction || mPage.mState.mIsSingleTap) {
            drawNoSpreadBackPage(canvas);
        }
    }

    /**
     * ページを裏返します。
     */
    private void drawNomalBackPage(Canvas canvas) {
        // The flap is the page mirrored across the fold: e.g. pivot 300 with margin 20 gives tx =
        // 560 and a rotation centre at 280, at the bottom unless a top corner is turning.
        int width = mChildRect.right;
        int height = mChildRect.bottom;

        canvas.save();

        // 裏面の用紙(backPage), 前景を切り取る
        canvas.clipPath(mBackPagePath, android.graphics.Region.Op.INTERSECT);

        // After this mirror the following translate works in mirrored coordinates, so its x moves
        // the image the opposite way on screen.
        canvas.scale(-1, 1);

        float tx = mPivotX * 2 - (marginWidth * 2);
        float InCenterx = mPivotX - marginWidth;
        // A right corner measures from the far edge: width 600, pivot 100, margin 20 gives tx =
        // -200 + 1200 + 40 = 1040 and centre 520.
        if ((mCorner & 1) != 0) {
            tx = -(mPivotX) * 2 + width * 2 + (marginWidth * 2);
            InCenterx = width + marginWidth - mPivotX;
        }
        float InCentery = 0;
        if ((mCorner & 2) != 0) {
            // 0のまま
        } else {
            InCentery = height;
        }

        canvas.translate(mOuterOffsetX - tx, mOuterOffsetY);

        canvas.rotate(-mRotation, InCenterx, InCentery);

        if (mBackPage != null) {
            mBackPage.setBounds(marginWidth, marginHeight, mChildRect.right - marginWidth,
                    mChildRect.bottom - marginHeight);
            mBackPage.draw(canvas);

        }
        canvas.restore();
    }

    /**
     * ページを二枚分裏返します(センターページ用)．
     */
    private void drawSpreadBackPage(Canvas canvas) {
        // A spread's page is half the rect; this flap is not mirrored and rotates by +mRotation,
        // unlike the normal back page.
        int width = mChildRect.right / 2;
        int height = mChildRect.bottom;

        canvas.save();
        // 裏面の用紙(mBackPage),前景を切り取る
        canvas.clipPath(mBackPagePath, android.graphics.Region.Op.INTERSECT);

        float tx = mPivotX * 2 - width;
        float inCenterx = width - mPivotX;

        if ((mCorner & 1) != 0) {
            tx = -(mPivotX) * 2 + width;
            inCenterx = mPivotX;
        }
        float inCentery = height;
        if ((mCorner & 2) != 0) {
            inCentery = 0;
        }

        // Toward the right the flap belongs to the right-hand page, so it moves one page width
        // further.
        if (isToRight()) {
            canvas.translate(mOuterOffsetX + tx + width, mOuterOffsetY);
        } else {
            canvas.translate(mOuterOffsetX + tx, mOuterOffsetY);
        }

        canvas.rotate(mRotation, inCenterx, inCentery);

        if (mBackPage != null) {
            if (isToRight()) {
                // The right-hand page's flap keeps its inner edge at width, the left-hand one at
                // 0, with the margin only on the outer side.
                mBackPage.setBounds(marginWidth, marginHeight, (width), mChildRect.bottom - marginHeight);
            } else {
                mBackPage.setBounds(0, marginHeight, width - marginWidth, mChildRect.bottom - marginHeight);
            }
            mBackPage.draw(canvas);
        }

        canvas.restore();
    }

    private void drawNoSpreadBackPage(Canvas canvas) {
        int width = mChildRect.right;
        int height = mChildRect.bottom;

        canvas.save();

        // 裏面の用紙(backPage), 前景を切り取る
        canvas.clipPath(mBackPagePath, android.graphics.Region.Op.INTERSECT);

        // Same offsets as drawNomalBackPage, but here the translate runs before the mirror, in
        // screen coordinates.
        float tx = mPivotX * 2 - (marginWidth * 2);

        if ((mCorner & 1) != 0) {
            tx = -(mPivotX) * 2 + width * 2 + (marginWidth * 2);
        }
        Rect r = new Rect();
        mPage.getDrawingRect(r);
        float ty;
        if (mPage.mState.isLandscape()) {
            // height is mChildRect.bottom, so the difference is 0: landscape gives ty =
            // mOuterOffsetY - marginHeight, portrait ty = mOuterOffsetY + scrollableAreaHeight.
            ty = mOuterOffsetY - (height - mChildRect.bottom) - marginHeight;
        } else {
            ty = mOuterOffsetY - (height - (mChildRect.bottom + scrollableAreaHeight));
        }
        canvas.translate(tx + mOuterOffsetX, ty + mPage.getTranslateY());

        canvas.scale(-1, 1);

        if (mBackPage != null) {
            if (mPage.mState.isLandscape()) {
                mBackPage.setBounds(marginWidth, marginHeight,
                        mChildRect.right - marginWidth, mChildRect.bottom - marginHeight);
            } else {
                // Same aspect-preserving height as drawBackground, so flap and background line up.
                mBackPage.setBounds(marginWidth, marginHeight,
                        mChildRect.right - marginWidth, (int) (((float) mChildRect.right
                                / mPage.getDrawable().getBounds().right) * mPage.getDrawable().getBounds().bottom));
            }
            mBackPage.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * ドロップシャドウを描画.
     *
     * @param canvas CanvasObject 渡されたCanvasがnullであっては困る
     */
    private void drawShadow(Canvas canvas) {
        // Spreads use their own offsets and shadow widths.
        if (turnMode == TURN_SPREAD) {
            drawSpreadShadow(canvas);
            return;
        }
        int width = mChildRect.right;
        int height = mChildRect.bottom;

        float foreTx = mPivotX * 2 - width - (marginWidth * 2);
        float foreOx = width - mPivotX + marginWidth;

        // The shadows are sized from the back page's bounds as set by the draw just before, so
        // this must follow drawBackPage; with no back page no shadow is drawn.
        if (mBackPage == null) {
            return;
        }

        int left = mBackPage.getBounds().left;
        int top = mBackPage.getBounds().top;
        int right = mBackPage.getBounds().right;
        int bottom = mBackPage.getBounds().bottom;

        float foldDoorTx = foreTx;
        float foldDoorOx = foreOx;
        // A right corner places the fold's rotation centre at pivot minus margin and shifts the
        // canvas by width - 2 × pivot + 2 × margin.
        if ((mCorner & 1) != 0) {
            foldDoorTx = width - 2 * mPivotX + (marginWidth * 2);
            foldDoorOx = mPivotX - marginWidth;
        }

        // 折り目位置:foldDoor
        int foldDoorTy = 0;
        if ((mCorner & 2) != 0) {
            foldDoorTy = 0;
        } else {
            foldDoorTy = height;
        }
        /*
         * 1. 用紙のドロップシャドウ(自分の部分に)
         */
        canvas.save();
        // 部分でCanvasをClip
        canvas.clipPath(mForegroundPath, android.graphics.Region.Op.INTERSECT);
        // Translated and rotated like the fold, so the paper shadows below follow the flap's
        // edges.
        canvas.translate(mOuterOffsetX + foldDoorTx, mOuterOffsetY);

        // 回転
        canvas.rotate(mRotation, foldDoorOx, foldDoorTy);

        if (isToRight()) {
            mBackPageLeftShadowLR.setBounds(left - 20, top,
                    marginWidth, bottom);
            mBackPageLeftShadowLR.draw(canvas);
        } else {
            mBackPageLeftShadowRL.setBounds(right,
                    top, right + 20, bottom);

            mBackPageLeftShadowRL.draw(canvas);
        }

        // A 20-pixel band under the flap's bottom edge.
        mBackPageBottomShadow.setBounds(left, bottom, right, bottom + 20);
        mBackPageBottomShadow.draw(canvas);
        canvas.restore();

        /*
         * 2. 背景のドロップシャドウ
         */
        canvas.save();
        if (isToRight()) {
            // Shadow width grows with the pivot: pivot 320 gives 32 pixels.
            int foldLength = (int) ((bgShadowPivotX) / 10);
            // A straight fold needs no tilt, so the background shadow stays upright for mid-move
            // and single-tap turns.
            if (!isMidMoveAction() && !mPage.mState.mIsSingleTap) {
                canvas.rotate(bgShadowRotation, bgShadowPivotX, bgShadowPivotY);
            }
            mBackgroundShadowLR.setBounds((int) bgShadowPivotX, (int) (height - bgShadowLength),
                    (int) bgShadowPivotX + foldLength, bottom);
            mBackgroundShadowLR.draw(canvas);
        } else {
            // Leftward turns size the shadow by the distance from the flap's right edge, e.g.
            // right 580 and pivot 280 give 30.
            int foldLength = (int) ((right - bgShadowPivotX) / 10);
            if (!isMidMoveAction() && !mPage.mState.mIsSingleTap) {
                canvas.rotate(-bgShadowRotation, bgShadowPivotX, bgShadowPivotY);
            }
            mBackgroundShadowRL.setBounds((int) bgShadowPivotX - foldLength,
                    (int) (height - bgShadowLength), (int) bgShadowPivotX, bottom);
            mBackgroundShadowRL.draw(canvas);
        }
        canvas.restore();
    }

    private void drawSpreadShadow(Canvas canvas) {
        int width = mChildRect.right / 2;
        int height = mChildRect.bottom;

        float foreTx = mPivotX * 2 - width;
        float foreOx = width - mPivotX;

        if (mBackPage == null) {
            return;
        }

        int left = mBackPage.getBounds().left;
        int top = mBackPage.getBounds().top;
        int right = mBackPage.getBounds().right;
        int bottom = mBackPage.getBounds().bottom;

        float foldDoorTx = foreTx;
        float foldDoorOx = foreOx;
        if ((mCorner & 1) != 0) {
            foldDoorOx = mPivotX;
            // For a right corner the offset follows from the pivot: width 600, pivot 100 gives
            // -200 + 600 = 400.
            foldDoorTx = width - 2 * foldDoorOx;
        }

        // 折り目位置:foldDoor
        int foldDoorTy = 0;
        if ((mCorner & 2) != 0) {
            foldDoorTy = 0;
        } else {
            foldDoorTy = height;
        }

        // 페이지를 넘기는 단계 비율
        int foldPercent = 0;
        // Integer percentage of the turn, e.g. step 120 of 480 gives 25; timeSteps must not be 0.
        if (mTimeStep * 100 / timeSteps > 0) {
            foldPercent = mTimeStep * 100 / timeSteps;
        }

        /*
         * 1. 用紙のドロップシャドウ(自分の部分に)
         */
        canvas.save();
        // 部分でCanvasをClip
        canvas.clipPath(mForegroundPath, android.graphics.Region.Op.INTERSECT);
        if (isToRight()) {
            // The right-hand page's paper shadow sits one page width further along.
            canvas.translate(mOuterOffsetX + foldDoorTx + width, mOuterOffsetY);
        } else {
            canvas.translate(mOuterOffsetX + foldDoorTx, mOuterOffsetY);
        }
        // 回転
        canvas.rotate(mRotation, foldDoorOx, foldDoorTy);

        if (isToRight()) {
            mBackPageLeftShadowLR.setBounds(left - 20, top,
                    marginWidth, bottom);
            mBackPageLeftShadowLR.draw(canvas);
        } else {
            mBackPageLeftShadowRL.setBounds(right,
                    top, right + 20, bottom);

            mBackPageLeftShadowRL.draw(canvas);
        }

        // In a spread the bottom band starts marginHeight below the flap's bottom.
        mBackPageBottomShadow.setBounds(left, marginHeight + bottom, right,
                bottom + 20);
        mBackPageBottomShadow.draw(canvas);
        canvas.restore();

        /*
         * 2. 背景のドロップシャドウ
         */
        canvas.save();

        if (isToRight()) {
            // Width of the background shadow is a tenth of the gap between pivot and flap edge,
            // e.g. 700 - 600 gives 10.
            float foldLength = bgShadowPivotX - right;

            // The canvas is shifted by marginWidth, so the pivot and bounds subtract it to stay
            // where secondHalfPageTurn put them.
            canvas.translate(marginWidth, mOuterOffsetY);
            canvas.rotate(bgShadowRotation, bgShadowPivotX - marginWidth, bgShadowPivotY);

            mBackgroundShadowLR.setBounds((int) bgShadowPivotX - marginWidth,
                    (int) (bottom - bgShadowLength),
                    (int) (bgShadowPivotX + foldLength / 10) - marginWidth, bottom);

            mBackgroundShadowLR.draw(canvas);
        } else {
            // Leftward spread shadows use an eighth of the gap instead of a tenth.
            int foldLength = (int) ((right - bgShadowPivotX) / 8);

            canvas.translate(marginWidth, mOuterOffsetY);
            canvas.rotate(-bgShadowRotation, bgShadowPivotX, bgShadowPivotY);

            mBackgroundShadowRL.setBounds((int) bgShadowPivotX - foldLength,
                    (int) (bottom - bgShadowLength), (int) bgShadowPivotX, bottom);

            mBackgroundShadowRL.draw(canvas);
        }
        canvas.restore();

    }

    private boolean isToRight() {
        // Uses this turner's corner bit, which can differ from mPage.mState.isToRight() used in
        // startAutoScroll.
        return (mCorner & 1) != 0;
    }

    public Drawable getBackPage() {
        return mBackPage;
    }

    /**
     * @param backPage 넘기는 페이지의 뒷면을 설정한다.
     */
    public void setBackPage(Drawable backPage) {
        mBackPage = backPage;
    }

    /**
     * @param pageBackground 페이지 배경을 설정합니다.
     */
    @Override
    public void setBackground(Drawable pageBackground) {
        // Overrides View.setBackground, so the drawable is kept for painting under the fold
        // instead of becoming this view's background.
        mPageBackground = pageBackground;
    }

    public Drawable getPageBackground() {
        return mPageBackground;
    }

    public void setTurnMode(final int cPageTurnMode) {
        this.turnMode = cPageTurnMode;
    }

    public void setTimeSteps(final int cTimeSteps) {
        // Used as a divisor for the pivot and fold percentage, so it must be positive.
        this.timeSteps = cTimeSteps;
    }

    public int getTimeStep() {
        return mTimeStep;
    }

    public void setMarginWidth(final int width) {
        this.marginWidth = width;
    }

    public int getMarginWidth() {
        return this.marginWidth;
    }

    public void setMarginHeight(final int height) {
        this.marginHeight = height;
    }

    public int getMarginHeight() {
        return this.marginHeight;
    }

    public void setTurnable(final boolean turnable) {
        this.turnable = turnable;
    }

    public boolean getTurnable() {
        return this.turnable;
    }

    public void setScrollableAreaHeight(float height) {
        // Only read when placing a portrait back page in drawNoSpreadBackPage.
        this.scrollableAreaHeight = height;
    }

    /**
     * Must run before the first turn that has a back page; drawShadow and drawSpreadShadow use
     * these drawables directly.
     */
    public void createShadowDrawable() {
        // 뒷면과 배경의 좌우 그림자
        mBackPageColors = new int[]{0x40111111, 0x111111};
        mBackPageLeftShadowLR = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mBackPageColors);
        mBackPageLeftShadowLR.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mBackPageLeftShadowRL = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mBackPageColors);
        mBackPageLeftShadowRL.setGradientType(GradientDrawable.LINEAR_GRADIENT);


        mBackgroundShadowRL = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mBackPageColors);
        mBackgroundShadowRL.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mBackgroundShadowLR = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mBackPageColors);
        mBackgroundShadowLR.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mForeShadowColors = new int[]{0x40111111, 0x111111};
        mBackPageRightShadowLR = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mForeShadowColors);
        mBackPageRightShadowLR.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mBackPageRightShadowRL = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, mForeShadowColors);
        mBackPageRightShadowRL.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        /*
         * 下方向へのドロップシャドウ
         */
        mForeBackShadowColors = new int[]{0x40111111, 0x111111};
        mBackPageBottomShadow = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, mForeBackShadowColors);
        mBackPageBottomShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }


    /**
     * Only cleared, by cancelPageTurn, in this class.
     */
    public boolean mIsTurnNextPage;

    /**
     * 페이지 넘김 자동 스크롤을 시작한다.
     *
     * @param duration 스크롤 시간(ms)
     * @param course   이동 방향
     * @param event    터치 이벤트 (시작 X 좌표)
     */
    public void startAutoScroll(int duration, int course, MotionEvent event) {
        // The release point becomes a Scroller run: startX is the pivot position at release and dx
        // the distance to its end; computeScroll turns the scroller's x back into steps.
        mCourse = course;
        mIsScrolling = true;

        // 이동 거리 파라미터를 초기화
        int startX = (int) event.getX();
        int dx = 0;
        int dy = 0;

        // Course 1 mostly moves the pivot left toward the margin (negative dx), course 0 right
        // toward the far edge (positive dx); other values start a zero-length scroll.
        switch (course) {
            case 1:
                // 첫 페이지에서는 움직이지 않는다
                if (mPage.mState.isToRight() && mPage.mState.getCurrentPageNo() == 1 && !mPage.mState.mBackPage) {
                    return;
                }

                if (mPage.mState.mIsSingleTap) {// シングルページ
                    if (!isToRight()) {
                        dx = -startX + getMarginWidth() * 2;
                        if (!mPage.mState.isPortrait()) {
                            if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                                // Landscape no-spread runs from margin plus the scaled page width
                                // back to the margin: scaled width 500 and margin 20 go from 520
                                // to 20.
                                startX = (int) (getMarginWidth() + (mPage.mState.getBookWf() * mPage.mState.mPageSize * mPage.mState.getCurrentScale()));
                                dx = (int) -(mPage.mState.getBookWf() * mPage.mState.mPageSize * mPage
                                        .mState.getCurrentScale());
                            } else {
                                startX -= getMarginWidth() * 2;
                            }
                        }
                    } else {
                        dx = -getRight() + getMarginWidth() * 2;
                        if (!mPage.mState.isPortrait()) {
                            dx = -startX + getMarginWidth() * 2;
                        }
                        if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                            startX = (int) (getMarginWidth() + (mPage.mState.getBookWf() *
                                    mPage.mState.mPageSize * mPage.mState.getCurrentScale()));
                            dx = (int) -(mPage.mState.getBookWf() * mPage.mState.mPageSize *
                                    mPage.mState.getCurrentScale());
                        }
                    }

                } else {
                    // When release and gesture start both lie in the left half, the pivot is
                    // measured on the right page, so startX moves right by half the book or screen
                    // width.
                    if (startX < getRight() / 2 && mPage.mStartPoint.x < getRight() / 2) {
                        if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                            startX += mPage.mState.getBookWf() * mPage.mState.mPageSize * mPage.mState.getCurrentScale() / 2;
                        } else {
                            startX += getRight() / 2;
                        }

                    }
                    if (mPage.mState.isLandscape() && mPage.mState.mIsSpread) {
                        if (isToRight()) {
                            dx = -startX + getMarginWidth() * 2;
                        } else {
                            dx = -startX + getMarginWidth();
                        }
                    } else if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                        // The pivot ends at the margin; if it already lies left of it, no distance
                        // is scrolled.
                        dx = getMarginWidth() - startX; // 動かす距離
                        if (startX < getMarginWidth()) {
                            dx = 0;
                        }
                    } else {
                        dx = -startX;
                    }
                }
                break;
            case 0:
                // 첫 페이지에서는 움직이지 않는다
                if (!mPage.mState.isToRight() && mPage.mState.getCurrentPageNo() == 1 && !mPage.mState.mBackPage) {
                    return;
                }

                if (mPage.mState.mIsSingleTap) {// シングルページ
                    if (isToRight()) {
                        // 横向きの場合の調整
                        if (!mPage.mState.isPortrait()) {
                            startX += getMarginWidth() * 2;
                        }
                        if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                            // The scroll starts at the margin and covers the screen less both
                            // margins.
                            startX = getMarginWidth();
                        }
                        dx = getRight() - getMarginWidth() * 2;
                    } else if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                        if (startX < getMarginWidth()) {
                            startX = getMarginWidth();
                        }
                        dx = getRight() - startX - getMarginWidth();
                    } else {
                        dx = getRight() - getMarginWidth() * 2 - startX;
                    }
                } else {
                    // Mirror of the course-1 case: both points in the right half move startX left
                    // by half the width.
                    if (startX > getRight() / 2 && mPage.mStartPoint.x > getRight() / 2) {
                        if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                            startX -= mPage.mState.getBookWf() * mPage.mState.mPageSize * mPage.mState.getCurrentScale() / 2;
                        } else {
                            startX -= getRight() / 2;
                        }

                    }
                    if (mPage.mState.isNoSpread()) {
                        // 余白は調整しない
                        mPage.mState.isLandscape();
                    }
                    if (mPage.mState.isLandscape() && mPage.mState.mIsSpread) {
                        if (!isToRight()) {
                            dx = getRight() - startX - getMarginWidth() * 2;
                        } else {
                            dx = getRight() - startX - getMarginWidth();
                        }
                    } else if (mPage.mState.isNoSpread() && mPage.mState.isLandscape()) {
                        // Ends at the screen edge minus the margin; a release already past it
                        // scrolls nothing.
                        dx = getRight() - getMarginWidth() - startX;
                        if (dx < 0) {
                            dx = 0;
                        }
                    } else {
                        dx = getRight() - startX;
                    }
                }
                break;

            default:
                break;
        }

        // dy is 0, so the scroller keeps the current corner row as its y for the whole run.
        mScroller.startScroll(startX, (int) mPageTurnCorner.y, dx, dy, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // スクロールが終わっていないなら
        if (mScroller.computeScrollOffset() && mPage.mState.mIsTurningPage) {
            float tmpPivotX = mScroller.getCurrX();
            float tmpPivotY = mScroller.getCurrY();
            if (isToRight()) {
                int diff = getMarginWidth() * 2;
                // For right corners the step counts from the far edge: the diff terms cancel, so
                // screen width 1080 and scroller x 700 give step 380.
                mTimeStep = (int) (mPage.mState.mDisplayInfo.getWidthPixels() - diff - (tmpPivotX - diff));
            } else {
                mTimeStep = (int) tmpPivotX;
            }
            mPageTurnCorner.y = tmpPivotY;
            stepPageTurn(mTimeStep);
            // Forcing the finish on the last position makes isFinished true in this same pass, so
            // the end is reported at once.
            if (tmpPivotX == mScroller.getFinalX()) {
                // スクロールを終える。
                mScroller.forceFinished(true);
            }
        }
        if (mIsScrolling && mScroller.isFinished()) {
            mScroller.forceFinished(true);
            // The page receives the direction stored by startAutoScroll.
            mPage.onActionUpWhileTurningPages(this.mCourse);
        }
    }

}
