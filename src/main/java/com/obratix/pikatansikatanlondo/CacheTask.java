package com.obratix.pikatansikatanlondo;

import android.os.AsyncTask;

/**
 * Base of the background tasks a screen keeps in one field, so it can cancel whichever one is
 * running.
 */
public abstract class CacheTask<P, G, R> extends AsyncTask<P, G, R> {
}
