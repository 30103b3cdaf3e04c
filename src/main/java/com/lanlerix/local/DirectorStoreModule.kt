/*
 * Exposes three store calls to JavaScript: reading current Google Play subscription purchases as
 * receipts, listing monthly subscription offers for approved products, and buying one listed
 * offer. Each call is posted to the main looper and runs as a Query held in `current`, so at most
 * one store operation is in flight and any other call is rejected until it settles. A Query owns
 * its own BillingClient and timeout, and settles its promise at most once through finish, which
 * also closes the connection. Offers are stored under random keys by subscriptionOffers and taken
 * by purchaseSubscription, so a purchase needs a fresh offer listing first. Backgrounding,
 * activity destruction or module teardown finishes the running Query with an interruption error.
 */
package com.lanlerix.local

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class DirectorStoreModule : Module() {
  /**
   * Holds what a later purchase needs: the account the offer was listed for, which must match the
   * checkout selection, the product details and offer token for the billing flow, and an expiry in
   * epoch milliseconds.
   */
  private data class Offer(
    val account: String,
    val product: ProductDetails,
    val token: String,
    val expires: Long,
  )

  // Offers handed to the app, keyed by a one-time key and valid for five minutes.
  private val offers = mutableMapOf<String, Offer>()

  /**
   * The fields below are read and changed only inside runnables posted to this handler, which is
   * why they carry no locking.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * The single running operation; while it is non-null, operation() and query() reject new calls.
   */
  private var current: Query? = null
  /**
   * Set once by OnDestroy; after that every new operation is rejected.
   */
  private var destroyed = false

  /**
   * One store operation from start to settled promise; `purchase` selects the longer timeout in
   * operation().
   */
  inner class Query(
    val promise: Promise,
    val purchase: Boolean = false,
  ) {
    /**
     * Flips to true exactly once in finish; billing callbacks check it so results arriving after a
     * timeout or interruption are dropped.
     */
    val done = AtomicBoolean(false)
    var client: BillingClient? = null
    var billingLaunched = false
    /**
     * Posted with a delay when the query starts; if it runs before any result, the promise is
     * rejected, and finish removes it otherwise.
     */
    val timeout = Runnable {
      finish(
        error =
          "The device store check timed out. Try again."
      )
    }

    /**
     * The only place a Query settles. It cancels the timeout, ends the client connection while
     * swallowing errors so the promise is still settled, frees `current`, then resolves with
     * `value` or rejects with code STORE_RECEIPTS whichever call started it.
     */
    fun finish(value: Any? = null, error: String? = null) {
      if (done.compareAndSet(false, true)) {
        main.removeCallbacks(timeout)
        try {
          client?.endConnection()
        } catch (_: Exception) {
        }
        client = null
        // Clears the slot only when it still holds this query, so another query in `current` is
        // left alone.
        if (current === this) {
          current = null
        }
        if (error == null) {
          promise.resolve(value)
        } else {
          promise.reject("STORE_RECEIPTS", error, null)
        }
      }
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("DirectorStore")
      Constants("receiptSchema" to "store-receipts-v1", "checkoutSchema" to "store-checkout-v1", "checkoutBuildEnabled" to false)
      AsyncFunction("currentPurchases") { request: Map<String, Any?>, promise: Promise ->
        main.post { query(request, promise) }
      }

      AsyncFunction("subscriptionOffers") { request: Map<String, Any?>, promise: Promise ->
        main.post { subscriptionOffers(request, promise) }
      }

      AsyncFunction("purchaseSubscription") { request: Map<String, Any?>, promise: Promise ->
        main.post { purchaseSubscription(request, promise) }
      }

      // These lifecycle hooks abort the running operation with the same interruption error;
      // OnDestroy also blocks all later calls.
      OnActivityEntersBackground { main.post { current?.finish(error = StoreCheckoutRules.INTERRUPTED) } }
      OnActivityDestroys { main.post { current?.finish(error = StoreCheckoutRules.INTERRUPTED) } }
      OnDestroy {
        main.post {
          destroyed = true
          current?.finish(error = StoreCheckoutRules.INTERRUPTED)
        }
      }
    }

  /**
   * Shared gate for offers and purchases: rejects with STORE_CHECKOUT unless the module is alive,
   * the React context is resumed and nothing else is running. Otherwise it registers a new Query
   * as `current` and schedules its timeout, 300,000 ms for a purchase and 30,000 ms for an offer
   * listing.
   */
  private fun operation(promise: Promise, purchase: Boolean = false): Query? =
    (appContext.reactContext as? ReactContext).let { context ->
      if (destroyed || context == null || context.lifecycleState != LifecycleState.RESUMED || current != null) {
        promise.reject("STORE_CHECKOUT", "Open site billing and finish the current store operation first.", null)
        null
      } else {
        Query(promise, purchase).also {
          current = it
          main.postDelayed(it.timeout, if (purchase) 300_000L else 30_000L)
        }
      }
    }

  /**
   * Builds a BillingClient for the query and starts its connection. Once setup succeeds, `ready`
   * runs on the main thread, and any exception it throws becomes an error result. Purchase updates
   * go to `changed` only while the query is still pending.
   */
  private fun connect(
    query: Query,
    ready: (BillingClient) -> Unit,
    changed: (BillingResult, List<Purchase>?) -> Unit = { _, _ -> },
  ) {
    try {
      // Throwing here falls into the outer catch and finishes the query with the build-unavailable
      // error.
      val context = appContext.reactContext ?: throw IllegalStateException()
      val client =
        BillingClient.newBuilder(context.applicationContext)
          .setListener { result, purchases -> main.post { if (!query.done.get()) changed(result, purchases) } }
          .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
              .enableOneTimeProducts()
              .enablePrepaidPlans()
              .build()
          )
          .build()
      query.client = client
      client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          main.post {
            // Setup can complete after a timeout has already finished the query; the result is
            // then ignored.
            if (query.done.get()) return@post
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
              query.finish(
                error =
                  "Google Play is unavailable. Try again."
              )
            } else {
              try {
                ready(client)
              } catch (_: Exception) {
                query.finish(
                  error =
                    "The store operation could not complete. Check existing purchases before retrying."
                )
              }
            }
          }
        }

        // A disconnect at any stage, even after billing was launched, ends the query with an error
        // instead of reconnecting.
        override fun onBillingServiceDisconnected() {
          main.post {
            query.finish(
              error =
                "The store disconnected. Check existing purchases before retrying."
            )
          }
        }
      })
    } catch (_: Exception) {
      query.finish(
        error =
          "Google Play is unavailable in this build."
      )
    }
  }

  /**
   * Fetches subscription details for the requested products and returns each monthly offer as a
   * row with a fresh key. StoreReceiptRules.request returns null for input it rejects.
   */
  private fun subscriptionOffers(options: Map<String, Any?>, promise: Promise) {
    val request = StoreReceiptRules.request(options)
    if (request == null) {
      promise.reject("STORE_CHECKOUT", "Approved products and the billing account are required.", null)
      return
    }
    val query = operation(promise) ?: return
    // Every new listing invalidates keys from the previous one, so only the latest rows can be
    // purchased.
    offers.clear()
    connect(query, { client ->
      val products =
        request.products.map {
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        }
      client.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(products).build()
      ) { result, response ->
        main.post {
          if (query.done.get()) return@post
          // A reply with more than 100 product details is rejected as a whole.
          if (result.responseCode != BillingClient.BillingResponseCode.OK || response.productDetailsList.size > 100) {
            query.finish(error = "Google Play could not confirm the approved products.")
            return@post
          }
          val rows = mutableListOf<Map<String, Any?>>()
          try {
            for (product in response.productDetailsList) {
              // Skips details for products that were not requested or are not subscriptions.
              if (product.productId !in request.products || product.productType != BillingClient.ProductType.SUBS) continue
              for (offer in product.subscriptionOfferDetails.orEmpty()) {
                val phases =
                  offer.pricingPhases.pricingPhaseList.map {
                    StoreCheckoutRules.Phase(
                      it.billingPeriod,
                      it.recurrenceMode,
                      it.billingCycleCount,
                      it.priceAmountMicros,
                      it.formattedPrice,
                      it.priceCurrencyCode,
                    )
                  }
                // Only offers that StoreCheckoutRules.monthly accepts become rows; whether the
                // offer is an installment plan is passed in.
                if (!StoreCheckoutRules.monthly(phases, offer.installmentPlanDetails != null)) continue
                // Any breach of these limits throws into the catch below, which clears every
                // stored offer, so a partial list never reaches the app; a 101st accepted offer
                // fails the whole call.
                if (rows.size >= 100 || offer.offerToken.isBlank() || offer.offerToken.length > 4096 || product.name.isBlank() || product.name.length > 300) {
                  throw IllegalStateException()
                }
                val key = UUID.randomUUID().toString()
                // Five minutes from now in milliseconds; the row reports it in seconds, so
                // 12,345,000 ms becomes expiresAt 12,345.0.
                val expires = System.currentTimeMillis() + 300_000
                offers[key] = Offer(request.account, product, offer.offerToken, expires)
                rows.add(
                  mapOf(
                    "key" to key,
                    "productId" to product.productId,
                    "title" to product.name,
                    "basePlanId" to offer.basePlanId,
                    "offerId" to offer.offerId,
                    "phases" to phases.map(StoreCheckoutRules::phaseMap),
                    "expiresAt" to expires / 1000.0,
                  )
                )
              }
            }
            // Resolves with the rows, which may be empty when no offer passes the monthly check.
            query.finish(rows)
          } catch (_: Exception) {
            offers.clear()
            query.finish(error = "Google Play returned incomplete subscription terms.")
          }
        }
      }
    })
  }

  /**
   * Buys one offer from the latest listing. The offer is removed from the map before any check, so
   * a key works once even if this call is then rejected.
   */
  private fun purchaseSubscription(options: Map<String, Any?>, promise: Promise) {
    val selection = StoreCheckoutRules.selection(options, false)
    if (selection == null) {
      promise.reject("STORE_CHECKOUT", "Checkout has not been activated for this app build.", null)
      return
    }
    val offer = offers.remove(selection.offerKey)
    // The key must belong to the same account and be unexpired; a mismatch or expiry sends the app
    // back to list offers again.
    if (offer == null || offer.account != selection.account || offer.expires <= System.currentTimeMillis()) {
      promise.reject("STORE_CHECKOUT", "Refresh the store offer and price before continuing.", null)
      return
    }
    val query = operation(promise, purchase = true) ?: return
    // The receipt request names only the offered product, and receipt() checks purchase updates
    // against it.
    val request = StoreReceiptRules.Request(selection.account, setOf(offer.product.productId))
    connect(
      query,
      { client ->
        val activity = appContext.currentActivity ?: throw IllegalStateException()
        val detail =
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offer.product)
            .setOfferToken(offer.token)
            .build()
        val flow =
          BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(detail))
            .setObfuscatedAccountId(selection.account)
            .build()
        query.billingLaunched = true
        val launch = client.launchBillingFlow(activity, flow)
        // OK means Play showed the flow and the outcome comes later through the purchase listener;
        // cancel and already-owned resolve with a state rather than rejecting.
        when (launch.responseCode) {
          BillingClient.BillingResponseCode.OK -> Unit
          BillingClient.BillingResponseCode.USER_CANCELED ->
            query.finish(mapOf("state" to "cancelled"))

          BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
            query.finish(mapOf("state" to "already_owned"))

          else ->
            query.finish(
              error =
                "The purchase was not confirmed. Check existing purchases before trying again."
            )
        }
      },
      { result, purchases ->
        when (result.responseCode) {
          BillingClient.BillingResponseCode.OK ->
            try {
              // Purchases that are neither purchased nor pending, or that receipt() returns null
              // for, are dropped; exactly one must remain, and zero or several give an error.
              val receipts = purchases.orEmpty().mapNotNull { receipt(it, request) }
              if (receipts.size == 1) {
                query.finish(mapOf("state" to "receipt", "receipt" to receipts.single()))
              } else {
                query.finish(
                  error =
                    "The purchase identity could not be confirmed. Recover it from existing purchases."
                )
              }
            } catch (_: Exception) {
              query.finish(error = "The purchase evidence was incomplete. Recover it from existing purchases.")
            }

          BillingClient.BillingResponseCode.USER_CANCELED -> query.finish(mapOf("state" to "cancelled"))
          BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> query.finish(mapOf("state" to "already_owned"))
          else -> query.finish(error = "The purchase was not confirmed. Recover it from existing purchases.")
        }
      },
    )
  }

  /**
   * Reads the user's current subscription purchases and resolves with one receipt per accepted
   * purchase. It checks its own gates with STORE_RECEIPTS messages instead of calling operation(),
   * and uses a no-op purchase listener because it launches no flow.
   */
  private fun query(options: Map<String, Any?>, promise: Promise) {
    val context = appContext.reactContext as? ReactContext
    if (destroyed || context == null || context.lifecycleState != LifecycleState.RESUMED) {
      promise.reject("STORE_RECEIPTS", "Open site billing while the app is in the foreground.", null)
      return
    }
    if (current != null) {
      promise.reject("STORE_RECEIPTS", "Another store receipt check is in progress.", null)
      return
    }
    val request = StoreReceiptRules.request(options)
    if (request == null) {
      promise.reject("STORE_RECEIPTS", "The store account or product request is invalid.", null)
      return
    }
    // The query is registered before the 30,000 ms timeout is posted, so even a failure while
    // building the client settles it through finish.
    val query = Query(promise).also { current = it }
    main.postDelayed(query.timeout, 30_000)
    try {
      val client =
        BillingClient.newBuilder(context.applicationContext)
          .setListener { _, _ -> }
          .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
              .enableOneTimeProducts()
              .enablePrepaidPlans()
              .build()
          )
          .build()
      query.client = client
      client.startConnection(
        object : BillingClientStateListener {
          override fun onBillingSetupFinished(result: BillingResult) {
            main.post {
              if (query.done.get()) return@post
              if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                query.finish(error = "Google Play is unavailable. Check Google Play services and try again.")
                return@post
              }
              val params =
                QueryPurchasesParams.newBuilder()
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
              client.queryPurchasesAsync(params) { queryResult, list ->
                main.post {
                  if (query.done.get()) return@post
                  if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    query.finish(error = "Google Play could not prove your subscription status.")
                    return@post
                  }
                  try {
                    // Resolves with a possibly empty list; an exception from any single purchase
                    // fails the whole check.
                    query.finish(list.mapNotNull { receipt(it, request) })
                  } catch (_: Exception) {
                    query.finish(
                      error =
                        "The purchase evidence was incomplete. Try again later."
                    )
                  }
                }
              }
            }
          }

          override fun onBillingServiceDisconnected() {
            main.post { query.finish(error = "The store disconnected. Check existing purchases before retrying.") }
          }
        }
      )
    } catch (_: Exception) {
      query.finish(error = "Google Play purchase checks are unavailable on this device.")
    }
  }

  /**
   * Maps PURCHASED to "purchased" and PENDING to "pending"; any other state returns null so
   * callers drop it. The rest goes to StoreReceiptRules.receipt, which may also return null, with
   * the owner possibly null when Play has no account id. Callers catch the declared exception as a
   * general failure.
   */
  @Throws(NoSuchAlgorithmException::class)
  private fun receipt(purchase: Purchase, request: StoreReceiptRules.Request): Map<String, Any?>? {
    val state =
      when (purchase.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> "purchased"
        Purchase.PurchaseState.PENDING -> "pending"
        else -> return null
      }
    return StoreReceiptRules.receipt(
      request = request,
      owner = purchase.accountIdentifiers?.obfuscatedAccountId,
      products = purchase.products,
      quantity = purchase.quantity,
      state = state,
      purchasedAtMillis = purchase.purchaseTime,
      token = purchase.purchaseToken,
    )
  }

}
