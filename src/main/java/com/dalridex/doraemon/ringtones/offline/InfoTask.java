package com.dalridex.doraemon.ringtones.offline;

import android.os.AsyncTask;

/**
 * A track info lookup running off the main thread, which the ringtone screen keeps so that it
 * can cancel it.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
