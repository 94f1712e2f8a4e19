/*
 * Five characteristic capability flags, each false unless set, held in a UTS object.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleProperties(
  @JsonNotNull
  var read: Boolean = false,

  @JsonNotNull
  var write: Boolean = false,

  @JsonNotNull
  var writeNoResponse: Boolean = false,

  @JsonNotNull
  var notify: Boolean = false,

  @JsonNotNull
  var indicate: Boolean = false,
) : UTSObject()
