/*
 * Holds one user's account record and derives yes/no checks from its status codes, phone,
 * affiliate, withdrawal and retain fields.
 */
package com.torbedex.app.model

/**
 * Balance, bank fields, withdraw limits and rank can be changed in place; rank is -1 unless given.
 */
data class UserData(
    val account: String,
    val affiliate: String,
    var balance: Double,
    var bank_account: String,
    var bank_code: String,
    val currency: String,
    val email: String,
    val exp: Double,
    val level: Int,
    val nickname: String,
    val phone: String,
    val photo: String,
    val points: Int,
    val provider_id: Any,
    val ratio: Double,
    val register_time: Int,
    val retain: Double,
    val server_time: Long,
    val site: String,
    val status: Int,
    val bank_setting_status: Int,
    val strategy: String,
    val topup: Int,
    val ttl: Int,
    val uid: String,
    val uid_site: String,
    val verification_status: Int,
    var withdraw_limit: Double,
    var target_withdraw_limit: Double,
    val withdraw_policy: String,
    val withdraw_rule: String,
    var rank: Int = -1
) {

    /**
     * A zero or negative limit counts as no limit.
     */
    fun hasWithdrawLimit(): Boolean = withdraw_limit > 0.0

    fun hasPhone(): Boolean = phone.isNotEmpty()

    fun isVerify(): Boolean = verification_status == 1

    /**
     * Case is ignored, so "Default" gives false; any other value, even empty, gives true.
     */
    fun isFreeMode(): Boolean = withdraw_rule.lowercase() != "default"

    /**
     * 检查是否需要验证（有电话号码但未验证）
     */
    fun isNeedVerify(): Boolean = hasPhone() && verification_status == 0

    /**
     * Only status code 1 counts as set.
     */
    fun hasBankAccount(): Boolean = bank_setting_status == 1
    fun hasAffiliate(): Boolean = affiliate.isNotEmpty()
    fun isMergeEnable(): Boolean = retain > 0

}
