/*
 * Each class implements Continuation by delegating every member to the wrapped caller, so resuming
 * a wrapper resumes that caller; the three differ only in name.
 */
package stats.worker

import kotlin.coroutines.Continuation

/**
 * The continuations that app.stats.IapEventDaoImpl hands to DBUtil.performSuspending: each
 * resumes the Kotlin caller that suspended on the DAO call.
 */
class PurchaseContinuation<T>(caller: Continuation<T>) : Continuation<T> by caller

class PurchaseListContinuation<T>(caller: Continuation<T>) : Continuation<T> by caller

class PurchaseDeleteContinuation<T>(caller: Continuation<T>) : Continuation<T> by caller
