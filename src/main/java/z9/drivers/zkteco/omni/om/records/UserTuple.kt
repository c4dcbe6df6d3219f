package z9.drivers.zkteco.omni.om.records

/** A row of the device's `user` table. */
data class User(
    val cardNo: String?,
    val pin: Int?,
    val password: String?,
    val group: Int,
    val startTime: String,
    val endTime: String,
    val name: String,
    val adminLevel: Int,
    val disabled: Int,
)

/** A row of the device's `extuser` table: extended options and the user's names. */
data class ExtUser(
    val uid: Int,
    val options: String,
    val firstName: String,
    val lastName: String,
)

/** A row of the device's `userauthorize` table: the time zone and doors a user may open. */
data class UserAuthorize(
    val pin: Int,
    val authorizeTimezoneId: Int,
    val authorizeDoorId: Int,
)

/** The rows that make up one device user, written as a single work unit. */
data class UserTuple(
    val user: User,
    val extUser: ExtUser,
    val userAuthorize: UserAuthorize,
)
