/*
 * Backs the bookshelf list for one shelf group: it turns a static list of BookBean items into row
 * views, loads each cover from the cache or starts a CoverDownloadTask, and opens an info dialog
 * or a delete dialog for a book. The item list is static, so it is shared by every instance and by
 * the static helpers that insert and remove a drag entry and an empty placeholder at list-view
 * positions. Book state is read from and written back through HistoryBookModel, BookmarkModel and
 * PageModel. mStorage is replaced per row and per dialog, so later helpers use whichever book was
 * set last.
 */
package com.dalvivo.actibookmain.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.BookListActivity;
import com.dalvivo.actibookmain.entity.BookBean;
import com.dalvivo.actibookmain.service.CoverDownloadable;
import com.dalvivo.actibookmain.service.asynctask.CoverDownloadTask;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * 书架列表Adapter
 */
public class BookListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener, CoverDownloadable {

    private Activity mContext = null;
    private SharedPreferences mSharedPreferences;

    /**
     * Set by showAlertBookMessage to record where the book's ibook.xml was found; the cover touch
     * listener reads them later to update the "is_sd_card" preference.
     */
    private Boolean isSDCard = false;
    private Boolean isBody = false;

    /**
     * Passed with each book's DRM flag to JPEGFileCache whenever a cover is read.
     */
    private String mKey = AppApplication.deviceKey;

    private HistoryBookModel mHistoryBookModel;

    private BookmarkModel mBookmarkModel;

    /**
     * Reassigned for each row in getView and for each info dialog, so getBookFilePath,
     * getBookFilePathRetry and the delete branch act on the book that was set most recently.
     */
    private Storage mStorage;

    public static View mEmptyView;

    private BitmapFactory.Options mOptions;

    // 项数据List
    static List<BookBean> mItems;

    // 空条目
    private static BookBean mEmptyEntry  = new BookBean();

    // 当前书架groupId
    private int mBookGroupId;

    // BookListActivity
    private BookListActivity mbookList;

    /**
     * The context must be a BookListActivity, because it is cast to one here and a different
     * Activity throws ClassCastException.
     */
    public BookListAdapter(Activity context, final HistoryBookModel model,
                           final BookmarkModel bookmarkModel, int bookgroupid) {
        super();


        mContext = context;
        mHistoryBookModel = model;
        mBookmarkModel = bookmarkModel;
        new DisplayInfo(mContext, 0);
        mBookGroupId = bookgroupid;
        mbookList = (BookListActivity) context;
    }

    public List<BookBean> getItems() {
        return mItems;
    }

    public void setList(List<BookBean> itemsList) {
        mItems = itemsList;
    }

    /**
     * 获得条目数
     */
    public int getCount() {

        // Throws if setList has not been called yet, because mItems starts as null.
        return mItems.size();
    }

    /**
     * 获得每个条目的内容
     */
    public Object getItem(int position) {
        // An out-of-range position throws inside the try and yields null, as does a null element,
        // so callers such as onItemLongClick need to check the result for null.
        try {
            Object result = mItems.get(position);

            if (result != null) {
                return result;
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * 获得指定条目的View
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not used, so no per-row state
        // carries over between calls.
        final BookBean currentItem = mItems.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.listitem, parent, false);

        TextView titleText = (TextView) itemView.findViewById(R.id.book_title);

        titleText.setText(currentItem.getName());


        titleText.setTextColor(Color.BLACK);

        TextView authorText = (TextView) itemView.findViewById(R.id.book_id);

        authorText.setTextColor(Color.GRAY);
        //作者名显示ID
        if (currentItem.getId() == null
                || currentItem.getId().startsWith("startiasoft.com000")) {
            // IDs that are null or start with the fixed prefix show the label with no value.
            authorText.setText("ID:");
        } else {
            authorText.setText("ID: " + currentItem.getId());
        }


        ImageView coverImage = (ImageView) itemView.findViewById(R.id.bookcover_image);
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar);

        ImageView bookDetailImage = (ImageView) itemView.findViewById(R.id.bookdetails);
        bookDetailImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The item is read again at click time, so the list's content at that moment
                // decides which book is shown; sortNo is set to the row position.
                BookBean currentItem1 = mItems.get(position);

                HistoryBook historyBook = new HistoryBook();
                historyBook.setSortNo(position);
                historyBook.setBookUrl(currentItem1.getBookUrl());
                historyBook.setTitle(currentItem1.getTitle());
                historyBook.setId(currentItem1.getId());
                historyBook.setCsid(currentItem1.getBookCsid());
                historyBook.setIsDrm(currentItem1.isDrm());

                HistoryBook temHistoryBook = mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(),
                        mItems.get(position).getBookCsid());
                // The read flag is copied from the stored history record, which this code assumes
                // exists for every listed book.
                historyBook.setReaded(temHistoryBook.isReaded());

                showAlertBookMessage(historyBook);
            }
        });


        if (currentItem.getAuthorString() == null) {
            currentItem.setAuthorString("");
        }

        mStorage = new Storage(mContext, currentItem.getId(), currentItem.getBookCsid());
        String cachePath = mStorage.getCacheDir();
        // getCover returns false when neither cached cover decodes, and only then is a download
        // started; the task is given this adapter so it can draw the result through setCover.
        if (!getCover(cachePath, currentItem.isDrm(), coverImage, progressBar, 0, 0)) {
            CoverDownloadTask coverTask = new CoverDownloadTask(this, coverImage, progressBar, 0,
                    cachePath, mKey, 0, currentItem);
            coverTask.executeOnExecutor(Executors.newCachedThreadPool());
        }


        mOptions = new BitmapFactory.Options();
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mOptions.inPurgeable = true;

        //如果是空篇，隐藏封面和标题
        if (currentItem.getTitle().equals("Empty entry")) {
            coverImage.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);
        }
        //未阅读就显示新图标
        HistoryBook temHistoryBook = mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(),
                mItems.get(position).getBookCsid());
        // The "new" badge appears for books never read, and the no-cache badge appears when the
        // history record has no download mode.
        if (!temHistoryBook.isReaded()) {
            ImageView newImage = (ImageView) itemView.findViewById(R.id.newicon);
            newImage.setVisibility(View.VISIBLE);
        }

        //没有包下载缓存就显示无缓存图标
        if (!temHistoryBook.isHavingDownloadMode()) {
            ImageView newImage = (ImageView) itemView.findViewById(R.id.nocacheicon);
            newImage.setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    /**
     * 添加一个移动的条目
     *
     * @param position 条目的位置
     */
    public static void addEntry(int position) {
        // Turns a list-view position into a list index by subtracting the header count and clamps
        // it to 0..size. With 1 header and 5 items, position 10 gives 9 > 5 and becomes 6, which
        // is index 5 (append); position 0 gives -1 and becomes 1, which is index 0.
        if (mItems.size() < position - BookListActivity.mListView.getHeaderViewsCount()) {
            position = mItems.size() + BookListActivity.mListView.getHeaderViewsCount();
        } else if (position - BookListActivity.mListView.getHeaderViewsCount() < 0) {
            position = BookListActivity.mListView.getHeaderViewsCount();
        }

        mItems.add(position - BookListActivity.mListView.getHeaderViewsCount(), BookListActivity.mListView.mMoveEntry);
        BookListActivity.mListView.invalidateViews();
    }

    /**
     * 添加一个空条目
     *
     * @param position 条目的位置
     */
    public static void addEmptyEntry(int position) {
        // Uses the same clamping as addEntry but inserts the single shared mEmptyEntry instance.
        if (mItems.size() < position - BookListActivity.mListView.getHeaderViewsCount()) {
            position = mItems.size() + BookListActivity.mListView.getHeaderViewsCount();
        } else if (position - BookListActivity.mListView.getHeaderViewsCount() < 0) {
            position = BookListActivity.mListView.getHeaderViewsCount();
        }

        mItems.add(position - BookListActivity.mListView.getHeaderViewsCount(), mEmptyEntry);
        BookListActivity.mListView.invalidateViews();
    }

    /**
     * 移除空条目
     */
    public static void removeEmptyEntry() {
        // List.remove(Object) removes only the first element equal to the placeholder, so one call
        // per inserted placeholder is needed.
        mItems.remove(mEmptyEntry);
    }

    public void showAlertForDelete(final HistoryBook deleteBook) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(String.format(AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle"), deleteBook.getName()));
        builder.setMessage(R.string.util_outer_alert_confirm_delete);
        builder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs only after the user confirms. It removes the book from the shelf group, its
                // bookmarks and its pages, then handles the cache files according to whether the
                // book is also in the history list.
                String bookId = deleteBook.getId();
                int bookCsid = deleteBook.getCsid();

                // 书架删除此书
                mHistoryBookModel.deleteHistoryBookFromBookShelf(deleteBook, mBookGroupId);
                mBookmarkModel.deleteBookmarks(deleteBook.getId(), deleteBook.getCsid());
                PageModel.deletePagesByBookId(mContext, bookId);
                // 历史里删除此书
                if (deleteBook.isInHistoryList()) {
                    // A book that is still in history keeps its record, but its read, shelf and
                    // download fields are reset to their initial values, so it later appears
                    // unread and not downloaded.
                    BookUtil.deleteCasheFileOfBookFromBookShelf(deleteBook.getId(), deleteBook.getCsid(), 2);
                    deleteBook.setReaded(false);
                    deleteBook.setIsInBookShelf(false);
                    deleteBook.setDownloadedFileCount("0");
                    deleteBook.setDownloadCompleted(false);
                    mHistoryBookModel.updateHistoryBook(deleteBook);
                } else {
                    // Uses mStorage as last assigned, not one built for deleteBook.
                    BookUtil.deleteCacheFileOfBook(mContext, mStorage, bookId, bookCsid, 2);
                }

                // 重新计算itemList
                final int size = mItems.size();
                // Removes only the first row whose id and csid both match, then ends the loop, so
                // the cached size never goes out of step with the shrinking list.
                for (int i = 0; i < size; i++) {
                    if (bookId.equals(mItems.get(i).getId()) && bookCsid == mItems.get(i).getBookCsid()) {
                        mItems.remove(i);
                        break;
                    }
                }
                //重新生成画面
                BookListActivity.mListView.invalidateViews();
            }
        });
        builder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * 书籍信息框
     */
    private void showAlertBookMessage(final HistoryBook hBook) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater tempInflater = LayoutInflater.from(mContext);
        View tempView = tempInflater.inflate(R.layout.bookinfo, null);
        TextView viewTitle = (TextView) tempView.findViewById(R.id.bookname);   //标题
        TextView viewId = (TextView) tempView.findViewById(R.id.bookid);    //ID
        final TextView save = (TextView) tempView.findViewById(R.id.booksave);  //获取保存的位置

        //封面
        ImageView cover = (ImageView) tempView.findViewById(R.id.imageView1);
        // Must be set before getBookFilePath and getBookFilePathRetry run below, because both read
        // mStorage.
        mStorage = new Storage(mContext, hBook.getId(), hBook.getCsid());
        String coverPath = mStorage.getCachePath("cover.jpg");
        String cover2Path = mStorage.getCachePath("cover2.jpg");
        //关闭按钮
        ImageView close = (ImageView) tempView.findViewById(R.id.imageView2);

        //标题
        viewTitle.setText(hBook.getTitle());
        //ID
        if (hBook.getId() == null
                || hBook.getId().startsWith("startiasoft.com000")) {
            viewId.setText("ID:");
        } else {
            viewId.setText("ID: " + hBook.getId());
        }
        //判断图书保存在SD卡中还是本体中
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The stored preference picks which location is checked first. If the primary path exists
        // the other flag is cleared; otherwise the retry path is checked. When neither file
        // exists, both flags end up false.
        if (Boolean.valueOf(mSharedPreferences.getBoolean("is_sd_card", false))) {
            this.isSDCard = FileCache.isExists(getBookFilePath(hBook.getId()));
            if (!this.isSDCard) {
                this.isBody = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
            } else {
                this.isBody = false;
            }
        } else {
            this.isBody = FileCache.isExists(getBookFilePath(hBook.getId()));
            if (!this.isBody) {
                this.isSDCard = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
            } else {
                this.isSDCard = false;
            }
        }
        //文字显示
        String fontStr = "";
        // Any case other than "found in body", including neither location, is labelled "SD".
        if (isBody) {
            fontStr = AppInfo.getString("outer_alert_reality");
        } else {
            fontStr = "SD";
        }
        save.setText(AppInfo.getString("outer_alert_save_in") + fontStr);

        Bitmap tempCover = null;

        // The same order as getCover: cover2.jpg first, then cover.jpg, then the bundled no-image
        // drawable.
        tempCover = JPEGFileCache.getImage(cover2Path, mKey, hBook.isDrm());
        if (tempCover == null) {
            tempCover = JPEGFileCache.getImage(coverPath, mKey, hBook.isDrm());
        }

        if (tempCover != null) {
            cover.setImageBitmap(tempCover);
        } else {
            Bitmap tempBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.cover_no_image);
            tempBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
            cover.setImageBitmap(tempBitmap);
        }
        builder.setView(tempView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        //设置背景透明
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_0);
        alertDialog.show();

        cover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Saves the location where the file was found, so the next dialog checks there
                // first; the stored value changes only if a location was found. The HistoryBook is
                // fetched again so the activity gets the stored record rather than the partial
                // copy built by the click handler.
                if (isBody) {
                    mSharedPreferences.edit().putBoolean("is_sd_card", false).commit();
                }
                if (isSDCard) {
                    mSharedPreferences.edit().putBoolean("is_sd_card", true).commit();
                }
                mbookList.onBookImageClicked(mHistoryBookModel.getHistoryBookByBookId(hBook.getId(),
                        hBook.getCsid()));
                alertDialog.cancel();
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                alertDialog.cancel();
                return false;
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * 获取图书XML文件的缓存路径
     *
     * @param bookId 图书iD
     * @return: String
     */
    private final String getBookFilePath(String bookId) {
        // The bookId argument is not used; the path comes from mStorage, which the caller must
        // point at the same book first.
        return mStorage.getCachePath("ibook.xml");
    }

    /**
     * 获取图书XML文件的另一缓存路径
     *
     * @param bookId 图书iD
     * @return: String
     */
    private final String getBookFilePathRetry(String bookId, int csid) {
        return mStorage.getCachePathRetry(bookId, csid, "ibook.xml");
    }


    /**
     * 长按条目时显示删除确认框
     */
    public boolean onItemLongClick(
            AdapterView<?> parent, View view, final int position, long id) {
        // The position is passed to getItem unchanged, and a null result leaves the long click
        // unhandled.
        BookBean temp = (BookBean) getItem(position);
        if (temp == null) {
            return false;
        }

        // The delete dialog needs the stored HistoryBook from this shelf group, matched on both id
        // and csid.
        List<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
        final int hsize = historyBooks.size();
        for (int i = 0; i < hsize; i++) {
            if (historyBooks.get(i).getId().equals(temp.getId())
                    && historyBooks.get(i).getCsid() == temp.getBookCsid()) {
                showAlertForDelete(historyBooks.get(i));
                break;
            }

        }

        // The long click counts as handled even when no matching shelf record was found and no
        // dialog opened.
        return true;
    }

    @Override
    public boolean getCover(String cachePath, boolean isDrm, ImageView coverView,
                            ProgressBar progressBar, int time, int position) {
        boolean isLocalCache = false;
        // A bitmap counts only if it decoded and has not been recycled; the return value tells
        // getView whether a download is still needed.
        Bitmap bitmap = JPEGFileCache.getImage(cachePath + "/cover2.jpg", mKey, isDrm);
        if (bitmap != null && !bitmap.isRecycled()) {
            setCover(coverView, progressBar, time, position, bitmap);
            isLocalCache = true;
        } else {
            bitmap = JPEGFileCache.getImage(cachePath + "/cover.jpg", mKey, isDrm);
            if (bitmap != null && !bitmap.isRecycled()) {
                setCover(coverView, progressBar, time, position, bitmap);
                isLocalCache = true;
            }
        }
        return isLocalCache;
    }

    @Override
    public void setCover(ImageView coverView, ProgressBar progressBar, int time,
                         int position, Bitmap cover) {
        if (cover != null) {
            // Copied to a mutable ARGB_8888 bitmap because a Canvas can only draw onto a mutable
            // bitmap; a null cover falls back to the bundled no-image drawable.
            cover = cover.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (cover == null) {
            Bitmap tempBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.cover_no_image);
            cover = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Hides the row's spinner, then draws a 2-pixel gray border around the whole bitmap before
        // showing it, replacing any placeholder background.
        progressBar.setVisibility(View.GONE);
        Canvas tempcanvas = new Canvas(cover);
        Paint tpaint = new Paint();
        Rect destRect = new Rect(0, 0, cover.getWidth(), cover.getHeight());
        tpaint.setColor(Color.GRAY);
        tpaint.setStyle(Paint.Style.STROKE);
        tpaint.setStrokeWidth(2);
        tempcanvas.drawRect(destRect, tpaint);
        coverView.setImageBitmap(cover);
        coverView.setBackgroundDrawable(null);
        coverView.setVisibility(View.VISIBLE);
    }

}
