/*
 * Static helpers that send commands to BgmService. Each one builds an explicit intent, puts a
 * BgmTypes code under INTENT_TYPE plus any payload, and calls startService. Android starts the
 * service if it is not running and hands the intent to its onStartCommand.
 */
package com.dalvivo.actibook.bgm.util;

import android.content.Context;
import android.content.Intent;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.service.BgmService;
import com.dalvivo.actibook.bgm.util.BgmIntents.BgmTypes;

public class BgmUtil {

    public static void resume(Context context)
    {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.RESUME);
        context.startService(i);

        return ;
    }

    public static void pause(Context context)
    {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.PAUSE);
        context.startService(i);

        return ;
    }

    /**
     * The stop request also goes through startService, so the service receives it as a command
     * like any other.
     */
    public static void stopService(Context context) {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.STOP_SERVICE);
        context.startService(i);
    }

    public static void clear(Context context) {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.CLEAR);
        context.startService(i);
    }

    /**
     * The payload keys "book_music" and "page_music" are literals, not BgmIntents constants. The
     * receiver must read exactly these strings. Passing BgmInfo to putExtra means it is Parcelable
     * or Serializable.
     */
    public static void playBookOrPageMusic(Context context, BgmInfo bookMusic, BgmInfo pageMusic)
    {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.PLAY_BOOK_OR_PAGE_MUSIC);
        i.putExtra("book_music", bookMusic);
        i.putExtra("page_music", pageMusic);
        context.startService(i);

        return ;
    }

    /**
     * The single payload is stored under the literal key "bgminfo".
     */
    public static void playPageLinkOrLinkMusic(Context context, BgmInfo bgmInfo)
    {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.PLAY_PAGELINK_OR_LINK_MUSIC);
        i.putExtra("bgminfo", bgmInfo);
        context.startService(i);

        return ;
    }

    public static void seekTo(Context context, int position) {
        Intent i = new Intent(context, BgmService.class);
        i.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.SEEK);
        // The literal "position" equals BgmIntents.POSITION, so the receiver can read it with that
        // constant.
        i.putExtra("position", position);
        context.startService(i);
    }
}
