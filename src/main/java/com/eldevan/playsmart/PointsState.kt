/*
 * An immutable snapshot of the points totals, draw cost and log entries.
 */
package com.eldevan.playsmart

import org.json.JSONObject

data class PointsState(val balance: Int, val earned: Int, val spent: Int, val drawCost: Int, val log: List<JSONObject>)
