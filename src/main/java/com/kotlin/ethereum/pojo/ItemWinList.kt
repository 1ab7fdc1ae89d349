/*
 * Holds one winner entry's name, amount and title as plain strings.
 */
package com.kotlin.ethereum.pojo

class ItemWinList(var winner_name: String, var winner_amount: String, var winner_title: String)
