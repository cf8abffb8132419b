/*
 * Pen layer for a page: strokes are drawn in bitmap coordinates on top of a background bitmap, and
 * a two-finger gesture pans and zooms the layer like the page underneath. Each stroke or clear
 * adds one entry at the same index to four parallel lists: paint, path, operation kind, and the
 * background type in use at that time. undo pops the last entry of all four lists. getScreenBitmap
 * and savePenBitmap replay the entries after the last clear marker onto the background. onTouched
 * handles every event and also forwards it to the activity's page view, so both layers follow the
 * same gesture. clean releases bitmaps, lists and the activity reference, so it must be the final
 * call.
 */
package com.dalvivo.actibook.viewer.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.PenUtil;

import java.util.ArrayList;

/**
 * 描画機能管理
 */
public class PenView extends ImageView{

    /** 表示用 */
    private Matrix mMatrix;
    /**
     * Matrix saved when a touch starts; two-finger moves rebuild mMatrix from it.
     */
    private Matrix mSavedMatrix = new Matrix();

    /**
     * Background that strokes are replayed onto. It points to either mPaintBitmap or mInitBitmap,
     * matching mCurrentBaseBitmapType.
     */
    private Bitmap mBackgroundBitmap;
    private ArrayList<Paint> mPaintList;
    private ArrayList<Path> mPathList;
    private ArrayList<String> mBaseBitmapList;
    /**
     * One entry per history step with CLEAR, PAINT or ERASE. The entry at the same index in
     * mPaintList and mPathList holds that step's paint and path, or null for CLEAR.
     */
    private ArrayList<String> mOperateList;
    private PaintActivity mActivity;
    private String key;

    /** 定数 */
    private final float MIN_SCALE = 1.0f;
    private final float MAX_SCALE = 10.0f;
    private final String CLEAR = "clear";
    private final String PAINT = "paint";
    private final String ERASE = "erase";
    /**
     * Counts consecutive undos for the toast. A completed stroke or a clear resets it to 0.
     */
    private int undoNum = 0;

    /* タッチ用 */

    private float mX, mY;
    private float mStartX, mStartY;
    /**
     * Minimum movement, in bitmap coordinates, before a move adds a segment to the path.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Paint mPaint;

    /**
     * Background with all recorded strokes baked in; it is rebuilt after each stroke, clear and
     * undo.
     */
    private Bitmap mScreenBitmap;  // View表示用 画像
    private static final String PAINTED_BITMAP = "PaintedBitmap";
    private static final String INIT_BITMAP = "InitBitmap";
    private static final int MODE_NONE = 0;
    private static final int MODE_PEN = 1;
    private static final int MODE_ERASER = 2;
    private Path mPath;
    private boolean mIsDraw;
    private boolean mIsErase;
    /**
     * Only MODE_NONE and MODE_PEN are assigned in this class; MODE_PEN marks a single-finger
     * stroke in progress.
     */
    private int mMode = MODE_NONE;
    private Bitmap mPaintBitmap;
    private Bitmap mInitBitmap;
    private String mCurrentBaseBitmapType;
    private Toast mToast;
    private PointF mStartPoint = new PointF();
    private float mOldDistance;
    private PointF mMidPoint = new PointF();
    private String filePath;

    /**
     * The context must be the PaintActivity, because init reads its storage, page number and key.
     * loadBackgroundBitmap runs before the stroke lists exist, which is why getScreenBitmap checks
     * mPathList for null.
     */
    public PenView(Context context) {
        super(context);
        mMatrix = new Matrix();
        mActivity = (PaintActivity) context;
        init(context);
        //背景画像の種類が入るリスト
        mBaseBitmapList = new ArrayList<String>();
        //背景用画像の用意
        loadBackgroundBitmap();

        //画面に表示させる画像
        mScreenBitmap = getScreenBitmap();
        //各イベントが入るリスト
        mOperateList = new ArrayList<String>();
        //ペイントが入るリスト
        mPaintList = new ArrayList<Paint>();
        //パスが入るリスト
        mPathList = new ArrayList<Path>();
    }

    private void init(Context context) {

        //クリック可能に
        this.setClickable(true);
        this.setScaleType(ScaleType.MATRIX);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouched(event);
                return true;
            }
        });
        // The pen image path depends on the activity's page number, so each page keeps its own
        // saved strokes.
        filePath = mActivity.mStorage.getCachePenPath(mActivity.mPageNumber);
        key = mActivity.mKey;
    }

    /**
     * 保存済みのペン画像を背景用bitmapとして読み込む。
     * nullなら白紙を設定する。
     */
    public void loadBackgroundBitmap() {

        // A stroke image saved earlier becomes the background, with PAINTED_BITMAP recorded so
        // undo and clear can return to it.
        mPaintBitmap = getPaintedBitmap();
        if (mPaintBitmap == null) {
            mInitBitmap = getInitBitmap();
            mBackgroundBitmap = mInitBitmap;
            mCurrentBaseBitmapType = INIT_BITMAP;
        } else {
            mBackgroundBitmap = mPaintBitmap;
            mCurrentBaseBitmapType = PAINTED_BITMAP;
        }

        //マージンの追加
        float transX = mActivity.getDefaultTransX(mActivity.mPageSize);
        float transY = mActivity.getDefaultTransY(mActivity.mPageSize);
        // Starts the layer at the activity's default margin for the page size, then keeps it
        // within the display.
        mMatrix.postTranslate(transX, transY);
        setImageMatrix(mMatrix);

        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
    }
    private Bitmap getPaintedBitmap() {
        // Reads the saved pen image using the activity's decode options and key.
        return PNGFileCache.getImage(filePath, mActivity.mOpt, mActivity.mKey);
    }
    /**
     * Viewの画像をクリアする
     */
    public void ClearPaintBitmap() {
        //一度操作のリストにnullを追加し、Viewの画像をクリアする操作があることを示す
        mPaintList.add(null);
        mPathList.add(null);
        mOperateList.add(CLEAR);
        //クリア前の背景画像の種類を保存しておく
        mBaseBitmapList.add(mCurrentBaseBitmapType);
        mCurrentBaseBitmapType = INIT_BITMAP;
        mInitBitmap = getInitBitmap();
        mBackgroundBitmap = mInitBitmap;

        setUndoNum(0);

        mScreenBitmap = getScreenBitmap();
        mPath = null;
        this.invalidate();
        // The clear is undoable, so the undo button is enabled even when no stroke was drawn.
        mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * プロットやパス時の描画処理
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Mapping the canvas through mMatrix lets the bitmap and the live path, both in bitmap
        // coordinates, line up with the zoomed and panned screen.
        canvas.concat(mMatrix);
        canvas.drawColor(Color.argb(0, 0, 0, 0));
        if (mScreenBitmap != null) {
            canvas.drawBitmap(mScreenBitmap, 0, 0, null);
        }
        // The in-progress path is drawn on top of the baked bitmap, so a stroke shows before
        // touchUp commits it.
        if (mPath != null && mPaint != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * 描画線の始点を指定する
     */
    private void touchStart(float x, float y) {

        // 新しいパスとペイントを履歴に追加
        mPath = new Path();
        // The path and paint are added to history when the stroke begins, not when it ends.
        mPathList.add(mPath);

        // The activity's current paint is cloned, so later changes to pen colour or width do not
        // restyle strokes already recorded.
        mPaint = PenUtil.cloneCurrentPaint(mActivity.mPaint);
        mPaintList.add(mPaint);
        if (mIsErase) {
            mOperateList.add(ERASE);
        } else {
            mOperateList.add(PAINT);
        }

        // The background type is recorded for each stroke, so undo can restore the background that
        // was in effect.
        mBaseBitmapList.add(mCurrentBaseBitmapType);

        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mStartX = x;
        mStartY = y;

        invalidate();
    }

    private void touchMove(float x, float y) {

        // The tolerance is compared per axis. For example, a move of (3, 3) from the last point
        // adds nothing, while (4, 0) adds a segment.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mActivity.mIsStraitLineMode && !isErase()) {
                // In straight-line mode the path stays next to its start point during the drag,
                // and touchUp's lineTo then draws one straight segment from there to the last
                // finger position. Eraser strokes always follow the finger.
                mPath.quadTo(mStartX, mStartY, mStartX + 0.1f, mStartY);
            } else {
                // Uses the previous point as the control point and the midpoint as the end point,
                // which smooths the line between touch samples.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            }
            mX = x;
            mY = y;
            mIsDraw = true;
        }
        invalidate();
    }

    private void touchUp() {
        // mIsDraw is set only when a move passed the tolerance, so a tap without movement still
        // records a path but does not reset the undo count or touch the undo button.
        if (mIsDraw) {
            if(!mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).isEnabled()) {
                mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true);
            }
            setUndoNum(0);
            mIsDraw = false;
        }
        mPath.lineTo(mX, mY);
        // Rebaking here puts the finished stroke into the screen bitmap, so later frames draw it
        // from the bitmap.
        mScreenBitmap = getScreenBitmap();

        // 消しゴムモードの場合、ここで消去済みPath情報を削除
        if (mIsErase) {
            // Clearing the live eraser path stops onDraw from drawing it again on top of the
            // rebaked bitmap.
            mPath = null;
        }
        invalidate();
    }

    public boolean onTouched(MotionEvent event) {
        // Handle touch events here.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 最初のタッチ
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //2つ目のタッチ

                //ペン操作中の場合
                if (mMode != MODE_NONE) {
                    onActionUp(event);
                    onActionDown(event);
                }
                onActionPointerDown(event);
                break;
            case MotionEvent.ACTION_UP: //ジェスチャ終了の1つ目の指のリリース
                onActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP: // ジェスチャー終了
                onActionPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE: //スライドまたはピンチイン・アウト中のドラッグ中
                onActionMove(event);
                break;
        }
        // The page view receives the same event, so it pans and zooms together with this layer.
        mActivity.mPageView.onTouched(event);
        setImageMatrix(mMatrix);
        return true;
    }

    private void onActionDown(MotionEvent event) {

        // The point is converted to bitmap coordinates before the stroke starts, because paths are
        // stored unscaled.
        float touchX = getTouchViewPosX(event);
        float touchY = getTouchViewPosY(event);

        mMode = MODE_PEN;
        touchStart(touchX, touchY);
        invalidate();

        //指の座標をスタート
        mStartPoint.set(event.getX(), event.getY());

        //その時点での状態を保存する
        mSavedMatrix.set(mMatrix);
    }

    private float getTouchViewPosX(MotionEvent event) {
        float curScale = MatrixUtil.getScale(mMatrix);
        float curTransX = MatrixUtil.getTransX(mMatrix);
        // Undoes the matrix's translation, then its scale. For example, a touch at x = 300 with a
        // translation of 100 and a scale of 2 maps to bitmap x = 100.
        return (event.getX() - curTransX) / curScale;
    }

    private float getTouchViewPosY(MotionEvent event) {
        float curScale = MatrixUtil.getScale(mMatrix);
        float curTransY = MatrixUtil.getTransY(mMatrix);
        return (event.getY() - curTransY) / curScale;
    }
    private void onActionPointerDown(MotionEvent event) {
        //ペン操作の中断(ひとつ前までの段階に戻す)
        mMode = MODE_NONE;
        // Empties the path begun by the first finger so the gesture leaves no mark; the entry
        // itself stays in the history lists.
        mPath.reset();
        invalidate();
        //2点間の距離を算出。2点の距離具合でイベントの可動を区別するため
        mOldDistance = culcDistance(event);
        //中点も算出。移動を行う場合も、中点を移動させるため、イベント開始時に算出しておく
        culcMidPoint(mMidPoint, event);
        //指の座標と、その時点での状態を保存する
        mStartPoint.set(event.getX(), event.getY());
        // Snapshot for two-finger moves, which rebuild the matrix from it.
        mSavedMatrix.set(mMatrix);
    }

    private void onActionPointerUp(MotionEvent event) {
        mMode = MODE_NONE;

        // Clamps the zoom to 1.0 to 10.0 when a finger lifts. For example, a scale of 12 gets a
        // factor of 10 / 12, about 0.83, around the gesture midpoint.
        adjustPostScaleIfExceedLimit();
    }

    private void adjustPostScaleIfExceedLimit() {
        //Matrixから倍率を取得
        float curScale = MatrixUtil.getScale(mMatrix);

        if (curScale < MIN_SCALE) {
            //拡大倍率を最低値へ修正
            float fixScale = MIN_SCALE / curScale;
            mMatrix.postScale(fixScale, fixScale, mMidPoint.x, mMidPoint.y);
        } else if (curScale > MAX_SCALE) {
            //拡大倍率を最大値へ修正
            float fixScale = MAX_SCALE / curScale;
            mMatrix.postScale(fixScale, fixScale, mMidPoint.x, mMidPoint.y);
        }
    }

    private void onActionUp(MotionEvent event) {
        Log.d("pen", "ACTION_UP");
        //Matrixから倍率を取得
        float curScale = MatrixUtil.getScale(mMatrix);
        // The position is kept within the display on every release, even when no stroke is active.
        keepInsideDisplay(curScale);
        // ペン操作中の場合、ここでペン操作終了
        if (mMode != MODE_PEN) {
            return;
        }
        touchUp();
        invalidate();
        mMode = MODE_NONE;
    }
    void keepInsideDisplay(float curScale) {
        // Measures the book at single-page default scale, so the display limits match the size of
        // the bitmap the strokes are drawn on.
        float scale = mActivity.getDefaultPostScale(1);
        //見開きの元々のサイズを取得
        int bookWi_doublePage = (int) (AppInfo.getBookWi() * scale);
        int bookHi_doublePage = (int) (AppInfo.getBookHi() * scale);
        boolean isLandscape_x = PenUtil.isImageWidthLargerThanDisplayWidth(mActivity.mDisplayInfo, bookWi_doublePage, curScale);
        boolean isLandscape_y = PenUtil.isImageHeightLargerThanDisplayHeight(mActivity.mDisplayInfo, bookHi_doublePage, curScale);

        float scrollable_width = PenUtil.getScrollableAreaWidth(mActivity.mDisplayInfo, bookWi_doublePage, curScale);
        float scrollable_height = PenUtil.getScrollableAreaHeight(mActivity.mDisplayInfo, bookHi_doublePage, curScale);

        PenUtil.keepInsideDisplay(mMatrix, scrollable_height, scrollable_width, isLandscape_x, isLandscape_y);
    }

    /**
     * Reads pointers 0 and 1, so it is only called while two fingers are down.
     */
    private float culcDistance(MotionEvent event) {
        //イベント間の距離を算出
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    private void culcMidPoint(PointF point, MotionEvent event) {
        point.set(
                (event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2
        );
    }
    /**
     * 1回分操作をやり消す。
     */
    public void undo() {
        // Steps: choose the background from the last entry's recorded type, remove that entry from
        // all four lists, then restore the live path and paint from the new last entry unless it
        // is an eraser stroke, and finally rebake the screen bitmap. With empty lists, lastIndex
        // is -1, so the background becomes the blank bitmap and nothing is removed.
        int reArrayInt;
        int lastIndex = mPathList.size() - 1;

        undoNum++;

        //ViewのBitmapの背景用画像をセットする
        //操作の履歴の中で最後にセットしたものに戻す
        //ちなみに最初はリストが空なので、背景を白紙にする
        if (lastIndex >= 0 && mBaseBitmapList.get(lastIndex).equals(PAINTED_BITMAP)) {
            mCurrentBaseBitmapType = PAINTED_BITMAP;
            mBackgroundBitmap = mPaintBitmap;
        } else {
            mCurrentBaseBitmapType = INIT_BITMAP;
            mBackgroundBitmap = mInitBitmap;
        }

        //タッチの履歴のリストから情報を削除
        if (lastIndex >= 0) {
            mPaintList.remove(lastIndex);
            mPathList.remove(lastIndex);
            mOperateList.remove(lastIndex);
            mBaseBitmapList.remove(lastIndex);
        }

        reArrayInt = lastIndex - 1;

        if (reArrayInt >= 0) {
            //その操作が消しゴムなら、pathをnullにする
            if (mOperateList.get(reArrayInt).equals(ERASE)) {
                mPath = null;
            }
            //消しゴムでないなら、ひとつ前に追加されたものをセット
            else {
                // The previous stroke's path and paint go back into mPath and mPaint, so onDraw
                // draws that stroke again over the rebaked bitmap.
                mPath = mPathList.get(reArrayInt);
                mPaint = mPaintList.get(reArrayInt);
            }
        } else {
            mPath = null;
        }

        //画像をセットする
        mScreenBitmap = getScreenBitmap();
        invalidate();

        // Shows how many undos have been done in a row.
        showToast(mActivity.getApplicationContext(), undoNum + "");
    }

    private void showToast(Context context, String msg) {
        // A single Toast is reused, so quick repeated undos update the text instead of queuing
        // several messages.
        if (mToast == null) {
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * あらかじめ決まったbitmapに重ねる形でルートを書き込んだbitmapを生成する。
     * 線を引く方法はonDrawと同じ。
     */
    private Bitmap getScreenBitmap() {
        //ベースとなる画像
        Bitmap baseBitmap = mBackgroundBitmap;

        // Every recorded entry is replayed on each call, so the cost grows with the history
        // length.
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();

        //ベースの画像を背景に、
        Bitmap bitmap = Bitmap.createBitmap(baseBitmap, 0, 0, width, height);

        //bitmapにキャンバスをつけて、ベースの画像をセットする
        Canvas canvas = new Canvas(bitmap);

        //ペイントとパスのリストがある場合は、
        //ベースのbitmapの上にペイントとパスを使って再び線を引く
        if (mPathList != null) {
            int lastIndex = mPathList.size() - 1;

            int startIndex = 0;
            // Scans backwards for the newest clear marker. For example, [PAINT, PAINT, CLEAR,
            // PAINT] gives startIndex 3, so only the last stroke is drawn on the background.
            for (int i = lastIndex; i >= 0; i--) {
                if (mPaintList.get(i) == null || mPathList.get(i) == null) {
                    startIndex = i + 1;
                    break;
                }
            }
            for (int i = startIndex; i <= lastIndex; i++) {
                canvas.drawPath(mPathList.get(i), mPaintList.get(i));
            }
        }
        //最終的なbitmapを返す
        return bitmap;
    }

    /**
     * Composites strokes the same way as getScreenBitmap, writes the result to the page's pen file
     * with the activity key, then removes the touch listener so no more strokes arrive after
     * saving.
     */
    public void savePenBitmap() {
        Bitmap baseBitmap = mBackgroundBitmap;

        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(baseBitmap, 0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);

        if (mPathList != null) {
            int lastIndex = mPathList.size() - 1;

            int startIndex = 0;
            for (int i = lastIndex; i >= 0; i--) {
                if (mPaintList.get(i) == null || mPathList.get(i) == null) {
                    startIndex = i + 1;
                    break;
                }
            }
            for (int i = startIndex; i <= lastIndex; i++) {
                canvas.drawPath(mPathList.get(i), mPaintList.get(i));
            }
        }
        PNGFileCache.saveImage(filePath, bitmap, key);
        this.setOnTouchListener(null);
    }

    /**
     * Created once and then reused. A new ARGB_8888 bitmap is fully transparent, so the blank
     * layer does not hide the page below, and it is sized to the book at single-page scale to
     * match the coordinate range of the strokes.
     */
    private Bitmap getInitBitmap() {
        //bitmapがまだ生成されていない場合は白紙を作る
        if (mInitBitmap == null) {
            float scale = mActivity.getDefaultPostScale(1); //1ページ用のscale
            int bookWidth = (int) (AppInfo.getBookWi() * scale);
            int bookHeight = (int) (AppInfo.getBookHi() * scale);
            mInitBitmap = Bitmap.createBitmap(bookWidth, bookHeight, Bitmap.Config.ARGB_8888);
        }
        return mInitBitmap;
    }
    /**
     * A stroke in progress takes priority. Otherwise, with two or more fingers down, the same
     * 30-pixel spacing threshold as the page view decides between pan and zoom, and the matrix is
     * rebuilt from mSavedMatrix each time.
     */
    private void onActionMove(MotionEvent event) {
        //指が1つで、ペン操作中でない場合は実行しない
        if (mMode != MODE_NONE || event.getPointerCount() > 1) {
            if (mMode == MODE_PEN || mMode == MODE_ERASER) {
                float touchX = getTouchViewPosX(event);
                float touchY = getTouchViewPosY(event);
                touchMove(touchX, touchY);
                invalidate();
            } else {
                //2点間の距離を再算出
                float newDistance = culcDistance(event);
                Log.d("dist", "newDistance=" + newDistance);
                Log.d("dist", "oldDistance=" + mOldDistance);
                float distDiff = Math.abs(newDistance - mOldDistance);
                //閾値を越えたかどうかで動作を切り分ける
                if (distDiff < 30) {
                    //指の距離の変化が小さい場合は移動とみなす
                    Log.d("dist", "newDistance=" + newDistance);
                    Log.d("dist", "oldDistance=" + mOldDistance);
                    //その時点での状態をリセットする
                    mMatrix.set(mSavedMatrix);

                    //移動を行う
                    float moveX = event.getX() - mStartPoint.x;
                    float moveY = event.getY() - mStartPoint.y;
                    mMatrix.postTranslate(moveX, moveY);
                    float curScale = MatrixUtil.getScale(mMatrix);
                    keepInsideDisplay(curScale);
                } else {
                    //指の距離が十分離れている場合は拡大とみなす

                    //倍率を算出
                    float newScale = culcDistance(event) / mOldDistance;

                    //その時点での状態をリセットする
                    mMatrix.set(mSavedMatrix);

                    //拡大を行う
                    //中点を基準に拡大を行う
                    mMatrix.postScale(newScale, newScale, mMidPoint.x, mMidPoint.y);
                }
            }
        }
    }

    /**
     * Recycles every bitmap and drops the lists and the activity reference. Any later drawing,
     * touch or undo call on this view would use released state. A list that is already empty is
     * cleared of nothing and left in place.
     */
    public void clean() {
        if (mPaintBitmap != null) {
            mPaintBitmap.recycle();
            mPaintBitmap = null;
        }
        if (mInitBitmap != null) {
            mInitBitmap.recycle();
            mInitBitmap = null;
        }
        if (mScreenBitmap != null) {
            mScreenBitmap.recycle();
            mScreenBitmap = null;
        }
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        if (!mPaintList.isEmpty()) {
            mPaintList.clear();
            mPaintList = null;
        }
        if (!mPathList.isEmpty()) {
            mPathList.clear();
            mPathList = null;
        }
        if (!mBaseBitmapList.isEmpty()) {
            mBaseBitmapList.clear();
            mBaseBitmapList = null;
        }
        if (!mOperateList.isEmpty()) {
            mOperateList.clear();
            mOperateList = null;
        }
        mActivity = null;
        mPath = null;
    }

    public int getPathListSize() {
        // Number of history entries, clear markers included.
        return mPathList.size();
    }

    public int getUndoNum() {
        return undoNum;
    }

    /**
     * Called with 0 after a stroke or a clear, so the undo count restarts for the next run of
     * undos.
     */
    public void setUndoNum(int undoNum) {
        this.undoNum = undoNum;
    }

    public boolean isErase() {
        return mIsErase;
    }

    /**
     * Read in touchStart, so it decides the kind of the next stroke and not the current one.
     */
    public void setIsErase(boolean isErase) {
        this.mIsErase = isErase;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        // Changes where savePenBitmap writes; the background was already loaded from the path set
        // in init.
        this.filePath = filePath;
    }

}
