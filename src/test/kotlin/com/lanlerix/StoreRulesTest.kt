/*
 * Checks the input rules of StoreCheckoutRules and StoreReceiptRules: which pricing-phase lists
 * count as monthly, and which option maps and purchase fields give a Selection, Request or receipt
 * map. Each test starts from one valid input and changes one field at a time, expecting null,
 * false or an exception.
 */
package com.lanlerix

import com.lanlerix.local.StoreCheckoutRules
import com.lanlerix.local.StoreCheckoutRules.Phase
import com.lanlerix.local.StoreReceiptRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that DirectorStore's jobs rest on: monthly offers, checkout selections, receipts. */
class StoreRulesTest {
  /**
   * Upper-case on purpose: the expected Selection, Request and receipt all hold it lower-cased, so
   * the rules fold the token's case.
   */
  private val account = "3F2B8C1E-5A4D-4E6F-9B7A-1C2D3E4F5A6B"
  private val monthly = Phase("P1M", 1, 0, 4_990_000, "€4.99", "EUR")

  @Test fun monthlyOffers() {
    // Passes with a free week, a three-cycle intro phase, then the recurring monthly phase, all in
    // EUR.
    assertEquals(true, StoreCheckoutRules.monthly(listOf(Phase("P1W", 3, 1, 0, "Free", "EUR"), Phase("P3M", 2, 3, 990_000, "€0.99", "EUR"), monthly), false))
    assertEquals(false, StoreCheckoutRules.monthly(listOf(monthly), true))
    assertEquals(false, StoreCheckoutRules.monthly(listOf(monthly.copy(period = "P1Y")), false))
    assertEquals(false, StoreCheckoutRules.monthly(listOf(monthly.copy(micros = 0)), false))
    assertEquals(false, StoreCheckoutRules.monthly(listOf(Phase("P1W", 3, 1, 0, "Free", "USD"), monthly), false))
    // A 0.99 P1M phase ahead of the 4.99 one makes the list fail.
    assertEquals(false, StoreCheckoutRules.monthly(listOf(Phase("P1M", 1, 0, 990_000, "€0.99", "EUR"), monthly), false))
  }

  @Test fun checkoutSelection() {
    val options = mapOf("accountToken" to account, "offerKey" to "0b6a3c52-0f4e-4a43-8c1d-2e5f6a7b8c9d", "checkoutEnabled" to true)
    // Holds only while BUILD_ENABLED is false: with it off, even valid options give no selection.
    assertNull(StoreCheckoutRules.selection(options, StoreCheckoutRules.BUILD_ENABLED))
    assertEquals(StoreCheckoutRules.Selection(account.lowercase(), options["offerKey"] as String), StoreCheckoutRules.selection(options, true))
    assertNull(StoreCheckoutRules.selection(options + ("checkoutEnabled" to "true"), true))
    assertNull(StoreCheckoutRules.selection(options + ("extra" to 1), true))
    // The account token may be upper-case, but the offer key must already be lower-case.
    assertNull(StoreCheckoutRules.selection(options + ("offerKey" to "0B6A3C52-0F4E-4A43-8C1D-2E5F6A7B8C9D"), true))
  }

  @Test fun receiptRequests() {
    val options = mapOf("accountToken" to account, "productIds" to listOf("site_monthly", "site_plus"), "userInitiated" to false)
    assertEquals(StoreReceiptRules.Request(account.lowercase(), setOf("site_monthly", "site_plus")), StoreReceiptRules.request(options))
    // Product ids must be distinct, and the list must not be empty.
    assertNull(StoreReceiptRules.request(options + ("productIds" to listOf("site_monthly", "site_monthly"))))
    assertNull(StoreReceiptRules.request(options - "userInitiated"))
    assertNull(StoreReceiptRules.request(options + ("accountToken" to "not-an-account")))
    assertNull(StoreReceiptRules.request(options + ("productIds" to emptyList<String>())))
  }

  @Test fun receipts() {
    val request = StoreReceiptRules.Request(account.lowercase(), setOf("site_monthly"))
    // The defaults make a valid receipt for the request; each call below changes one of them.
    fun receipt(owner: String? = account, products: List<String> = listOf("site_monthly"), quantity: Int = 1, state: String = "pending", token: String = "abc") =
      StoreReceiptRules.receipt(request, owner, products, quantity, state, 1_500, token)
    // purchasedAt comes from the 1_500 passed in divided by 1000, giving 1.5.
    assertEquals(mapOf("id" to "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "productId" to "site_monthly",
      "accountToken" to account.lowercase(), "state" to "pending", "purchasedAt" to 1.5, "evidence" to "abc"), receipt())
    assertNull(receipt(owner = null))
    assertNull(receipt(products = listOf("site_plus")))
    assertNull(receipt(quantity = 2))
    assertNull(receipt(state = "refunded"))
    // A blank token throws instead of giving null, unlike the other bad fields here.
    assertThrows(IllegalArgumentException::class.java) { receipt(token = " ") }
  }
}
