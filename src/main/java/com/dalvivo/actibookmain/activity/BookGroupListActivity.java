/*
 * Lets the user pick one of three fixed bookshelf groups as the destination for the selected books
 * and reports the choice through activity results. onCreate reads the current group id and the
 * selected-book count from the intent; onStart builds the groups and binds them to the list.
 * Tapping another group checks a 60-book limit and returns 1020 with both group ids. Tapping the
 * current group, the complete button or back returns 1021.
 */
package com.dalvivo.actibookmain.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.entity.BookGroup;
import com.dalvivo.actibookmain.model.BookGroupModel;
import com.dalvivo.actibookmain.view.BookGroupListAdapter;
import com.dalvivo.actibookmain.view.BookGroupListView;

import java.util.ArrayList;

/**
 * 本棚一覧画面の中でグループのリストを表示させる箇所を担うアクティビティクラスです。
 * <p>
 * アクティビティとは
 * 画面を構成する部品のようなもので、１つの画面ごとに１つのクラスを使用します。
 */
public class BookGroupListActivity extends
        ActiBookListBaseActivity implements SystemFileDownloadable, BookReloadConfirmable {

  /**
   * 本棚グループのリストビュー
   */
  public static BookGroupListView mListView;
  public static ScrollView mScrollView;
  /**
   * 選択された本棚のグループid
   */
  private int mBookGroupId = 0;

  private BookGroupModel mBookGroupModel;
  private BookGroupListAdapter mAdapter;
  private ArrayList<BookGroup> mBookGroups;
  /**
   * 履歴から本を呼び出すためのデータベース操作モデル
   */
  private HistoryBookModel mHistoryBookModel;
  /**
   * 選択状態の本の冊数
   */
  private int mSelectedBooksNum;

  /**
   * 本棚グループ画面であるアクティビティが初回起動されたとき
   *
   * @param savedInstanceState 同じアクティビティの前の状態を再開するパラメータ
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bookgrouplist);

    // 本棚一覧から渡された引数を読み取る
    Intent intent = getIntent();
    // mSelectedBooksNum is still 0 when this runs, so an intent without groupId selects group 0.
    mBookGroupId = intent.getIntExtra("groupId", mSelectedBooksNum);
    mSelectedBooksNum = intent.getIntExtra("selectedBooksNum", 0);
  }

  /**
   * アクティビティが、ユーザに対して現在見えるようになったことを呼び出し側に通知するときに呼び出されます。
   */
  @Override
  public void onStart() {
    super.onStart();
    mHistoryBookModel = HistoryBookModel.getInstance(this);
    // 表示する本棚グループのリストを定義
    mBookGroups = new ArrayList<>();
    // Three groups with ids and sort numbers 0 to 2 are created; names get a 1-based suffix, so id
    // 0 shows as the bookshelf name followed by 1.
    for (int index = 0; index < 3; index++) {
      BookGroup group = new BookGroup();
      group.setBookGroupName(AppInfo.getString("outer_label_bookshelfname") + (index + 1));
      group.setID(index);
      group.setSortNo(index);
      group.setSelectedGroup(mBookGroupId, index);
      mBookGroups.add(group);
    }

    // ListViewとListAdapterを設定
    mAdapter = new BookGroupListAdapter(this);
    mAdapter.setList(mBookGroups);
    // The list view is published through a static field and reassigned on every onStart.
    mListView = (BookGroupListView) getListView();
    mListView.mBookGroupModel = mBookGroupModel;
    mListView.setAdapter(mAdapter);

    // 完了ボタンが押下されたときのイベント登録
    ImageView complete = (ImageView) findViewById(R.id.complete);
    complete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // アクティビティ生成のためintent生成
        Intent intent = new Intent();
        setResult(1021, intent);
        finish();
      }
    });

  }

  @Override
  public void onDestroy() {
    // Clears the shared static field only if it still points at this activity's list, so an older
    // instance being destroyed does not drop a newer one's view.
    if (mListView == getListView()) {
      mListView = null;
    }
    super.onDestroy();
  }

  /**
   * 追加と移動処理を加える本棚グループのリストのアイテムが押下されたときにリスナを呼び出します。
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // 選択された行の背景色を変更
    v.setBackgroundColor(Color.CYAN);
    BookGroup group = (BookGroup) getListView().getAdapter().getItem(position);
    Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
    if (mBookGroupId != group.getID()) {
      int historyBookCount = mHistoryBookModel.getHistoryBooksByBookGroupId(group.getID()).size();
      // 履歴数と一括登録の冊数の合計が60を超える場合、エラーを表示する
      if ((mSelectedBooksNum + historyBookCount) > 60) {
        // 容量が不足していますを表示させる
        alertSpaceLackMsgForMoveBooks(group.getID(), v);
        // Returning skips finish, so the screen stays open for another choice.
        return;
      } else {
        // 本棚グループが操作による切替、パラメータセット
        intent.putExtra("currentGroupId", mBookGroupId);
        intent.putExtra("moveGroupId", group.getID());
        setResult(1020, intent);
      }
    } else {
      // 編集モード終了
      setResult(1021, intent);
    }
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // 編集モード終了
      Intent intent = new Intent();
      // Back also ends editing with 1021, and it alone adds is_edit_mode set to true.
      intent.putExtra("is_edit_mode", true);
      setResult(1021, intent);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  private void alertSpaceLackMsgForMoveBooks(final int groupId, final View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The id is made 1-based to match the numbers shown in the group names.
    builder.setMessage(String.format(AppInfo.getString("outer_alert_bookshelf_no_enough_space"),
            groupId + 1));
    builder.setPositiveButton(AppInfo.getString("util_ok"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                v.setBackgroundColor(Color.WHITE);
              }
            });
    builder.create().show();
  }

  @Override
  public void BookReloadConfirmed() {

  }

  @Override
  public void systemFileDownloaded(Boolean isSuccess) {

  }
}
