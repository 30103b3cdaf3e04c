// Stand-in for Google Play Billing (billing 8): the Play Store service cannot be had here. The
// client connects and answers product and purchase queries from its own lists, which stay empty
// (unpaid) unless a test's own call fills them, and refuses launchBillingFlow as unavailable.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, response: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

class PendingPurchasesParams private constructor() {
  class Builder {
    fun enableOneTimeProducts() = this

    fun enablePrepaidPlans() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

/**
 * Unlike Play Billing, whose ProductDetails has no public constructor and is built by the library
 * from Play's data, this one is built directly and holds only these fields.
 */
class ProductDetails(
  val productId: String,
  val productType: String,
  val name: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  class SubscriptionOfferDetails(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val pricingPhases: PricingPhases,
    val installmentPlanDetails: InstallmentPlanDetails? = null,
  )

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(
    val billingPeriod: String,
    val recurrenceMode: Int,
    val billingCycleCount: Int,
    val priceAmountMicros: Long,
    val formattedPrice: String,
    val priceCurrencyCode: String,
  )

  class InstallmentPlanDetails
}

class AccountIdentifiers(val obfuscatedAccountId: String?)

class Purchase(
  val products: List<String>,
  val purchaseState: Int,
  val quantity: Int,
  val purchaseTime: Long,
  val purchaseToken: String,
  val accountIdentifiers: AccountIdentifiers?,
) {
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryProductDetailsParams(val productList: List<Product>) {
  class Product(val productId: String, val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(value: String) = apply { productId = value }

      fun setProductType(value: String) = apply { productType = value }

      fun build() = Product(productId, productType)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = emptyList<Product>()

    fun setProductList(value: List<Product>) = apply { productList = value }

    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(value: String) = apply { productType = value }

    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?) {
  class ProductDetailsParams(val productDetails: ProductDetails?, val offerToken: String?) {
    class Builder {
      private var productDetails: ProductDetails? = null
      private var offerToken: String? = null

      fun setProductDetails(value: ProductDetails) = apply { productDetails = value }

      fun setOfferToken(value: String) = apply { offerToken = value }

      fun build() = ProductDetailsParams(productDetails, offerToken)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var list = emptyList<ProductDetailsParams>()
    private var account: String? = null

    fun setProductDetailsParamsList(value: List<ProductDetailsParams>) = apply { list = value }

    fun setObfuscatedAccountId(value: String) = apply { account = value }

    fun build() = BillingFlowParams(list, account)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class BillingClient private constructor() {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_ALREADY_OWNED = 7
  }

  object ProductType {
    const val SUBS = "subs"
  }

  class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * The listener is dropped, unlike the real client, which reports purchase updates to it, so
     * onPurchasesUpdated is never called here.
     */
    fun setListener(@Suppress("UNUSED_PARAMETER") listener: PurchasesUpdatedListener) = this

    fun enablePendingPurchases(@Suppress("UNUSED_PARAMETER") params: PendingPurchasesParams) = this

    fun build() = BillingClient()
  }

  private var connected = false

  private fun result() = BillingResult(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE)

  /**
   * Calls onBillingSetupFinished at once on the caller's thread, where the Play client answers
   * asynchronously; onBillingServiceDisconnected is never called.
   */
  fun startConnection(listener: BillingClientStateListener) {
    connected = true
    listener.onBillingSetupFinished(result())
  }

  fun endConnection() {
    connected = false
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val found = products.filter { product -> params.productList.any { it.productId == product.productId && it.productType == product.productType } }
    listener.onProductDetailsResponse(result(), QueryProductDetailsResult(if (connected) found else emptyList()))
  }

  /**
   * Product types other than SUBS always come back empty here, whereas Play returns the account's
   * purchases of the type asked for.
   */
  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    listener.onQueryPurchasesResponse(result(), if (connected && params.productType == ProductType.SUBS) subscriptions.toList() else emptyList())
  }

  /** The Play purchase sheet cannot be had: checkout always answers unavailable. */
  fun launchBillingFlow(@Suppress("UNUSED_PARAMETER") activity: Activity, @Suppress("UNUSED_PARAMETER") params: BillingFlowParams) =
    BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

  companion object {
    /** The store's products and the account's subscriptions: empty unless a test's own call adds to them. */
    val products = mutableListOf<ProductDetails>()
    val subscriptions = mutableListOf<Purchase>()

    @JvmStatic fun newBuilder(context: Context) = Builder(context)
  }
}
