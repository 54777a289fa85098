/*
 * Decides whether the app needs an update by comparing the Android version in a ConfigBean with
 * the installed version. Each version is split at the first "-" into a numeric part, compared
 * number by number, and an optional suffix that breaks ties. A missing remote version means no
 * update, and a missing local version is compared as an empty string.
 */
package com.torbedex.app.utils

import com.torbedex.app.model.ConfigBean
import com.torbedex.app.tool.AppTool
import timber.log.Timber

object UpdateUtils {

    /**
     * 版本号或构建号比较, 支持全数字和带提交号的
     */
    private fun compareToNumericVersion(versionBase: String, versionRemote: String): Int {
        // Splitting on every non-digit turns "1.2.10" into 1, 2, 10 and "v2" into "", 2. A
        // non-numeric base part is skipped, while a missing or non-numeric remote part counts as
        // 0.
        val verBase = "[^0-9]".toRegex().split(versionBase).toList()
        val verRemote = "[^0-9]".toRegex().split(versionRemote).toList()

        // Returns at the first unequal part, so "1.10" against "1.9" returns 1 at index 1.
        verBase.forEachIndexed { idx, itemBase ->
            itemBase.toIntOrNull()?.let { intBase ->
                intBase compareTo (verRemote.getOrNull(idx)?.toIntOrNull() ?: 0)
            }?.takeIf { it != 0 }?.let { return it }
        }
        // Reached when all base parts tie: remote parts beyond them decide, so "1.2" vs "1.2.1" is
        // older and "1.2.0" vs "1.2" is the same version.
        return if (verRemote.drop(verBase.size).any { (it.toIntOrNull() ?: 0) > 0 }) -1 else 0
    }

    private fun compareToVersion(versionBase: String, versionRemote: String): Int {
        // 分割版本号 和 提交号
        val vb = versionBase.split("-", limit = 2)
        val vr = versionRemote.split("-", limit = 2)
        // 先比较版本号
        val versionDiff = compareToNumericVersion(vb[0], vr[0])
        // 如果版本号不一样, 则返回比较结果
        if (versionDiff != 0) {
            return versionDiff
        }
        // 如果版本号一样, 依次按照: 有提交号 > 无提交号, 提交号字符串比较方式来决定版本号大小
        if (vb.size > 1 && vr.size > 1) {
           return vb[1].compareTo(vr[1])
        } else {
           return vb.size.compareTo(vr.size)
        }
    }

    private fun isUpdateVersion(newVersion: String, localVersion: String): Boolean {
        val diffRes = compareToVersion(newVersion, localVersion)
        // Only a strictly newer remote version needs an update; an equal version gives false.
        val isNeedUpdateVersion = diffRes > 0
        Timber.d("\uD83D\uDD3A" + "localVersion::" + localVersion  + " newVersion:: " + newVersion + " diff: " + diffRes + " isNeedUpdateVersion: " + isNeedUpdateVersion)
        return isNeedUpdateVersion
    }

    fun isNeedUpdateApp(data: ConfigBean): Boolean {
        // The remote version is passed first, as the base. With an empty local version every
        // remote part compares against 0, so "1.0" gives 1 and an update is needed.
        return data.version?.android?.let { androidVersion ->
            isUpdateVersion(androidVersion, AppTool.getVersionOrNull() ?: "")
        } ?: false
    }


}
