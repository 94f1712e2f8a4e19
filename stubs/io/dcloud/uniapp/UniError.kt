/*
 * Stand-in for the app runtime's error types (io.dcloud.uniapp): the error that a failed call hands
 * to its fail and complete callbacks, with its subject, code and message.
 */
package io.dcloud.uniapp

interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
