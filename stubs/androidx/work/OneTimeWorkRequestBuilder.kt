package androidx.work

/**
 * Stand-in for androidx.work's OneTimeWorkRequestBuilder (work-runtime-ktx).
 */
inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
