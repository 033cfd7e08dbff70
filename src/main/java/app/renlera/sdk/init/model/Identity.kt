package app.renlera.sdk.init.model

import androidx.annotation.Keep

/**
 * User stable identity.
 */
@Keep
data class Identity(

  /**
   * Stable identity used to identify the user.
   */
  val id: String?,

  /**
   * Alternative stable identity of the user.
   */
  val identity: String?
)
