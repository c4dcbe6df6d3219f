package z9.drivers.zkteco.omni

import java.io.Serializable
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime

import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.ExtUser
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorize
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.TimeZone as ZkTimeZone
import z9.meta.ObjectModel
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.state.DevAspect
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredRef
import z9.xml.PrivRef

// When true, personal identifying information (PII) fields such as passwords, card numbers
// and PINs are meant to be kept out of the logs.
const val NO_PII: Boolean = false

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2ZkOmni::class.java,
    "z9.drivers.zkteco.omni",
    "Domain2ZkOmni"
)

/**
 * PIN lengths are bounded to 1..6 characters.
 */
private const val MAX_PIN_LEN: Int = 6
private const val MIN_PIN_LEN: Int = 1

private const val VERIFY_TYPE_PASSWORD: String = "3"
/**
 * User table card numbers are limited to 32 bits, half the 64 allowed for MUL-CARD users.
 */
private const val MAX_USER_TABLE_CARD_BITS: Int = 32

// Maximum number of card number bits for users on MUL-CARD devices.
internal const val MAX_MUL_CARD_USER_CARD_BITS: Int = 64

/**
 * Converts z9 domain objects to ZK Omni data model objects, and ZK Omni
 * real-time log entries back to z9 events.
 *
 * @property logPrefix Prefix for log messages
 * @property doorRef Reference to the door for which this converter was created
 */
class Domain2ZkOmni(
    private val logPrefix: String,
    private val doorRef: EvtDevRef,
    val timeZone: TimeZone,
) : Serializable {


    /**
     * Converts a Cred to a ZK Omni UserTuple (multiple related records).
     *
     * - CredNum → CardNo: only if it fits in 32 bits, otherwise unconvertable
     * - PIN (1 to 6 characters) → device password
     * - Group: from the CredHolderType → group map, 0 without one
     * - Name: cred.getName(); First/Last from the CredHolder if present, otherwise from the cred
     * - Effective/Expires → StartTime/EndTime
     * - AdminLevel: 14 for administrators, otherwise 0
     * - Disabled: derived from cred validity (enabled, expires)
     *
     * @param cred The z9 credential to convert
     * @param timezoneId The timezone ID for UserAuthorize record (default: 1)
     * @param dateFormatOption Date format mode for StartTime/EndTime encoding (default: DISABLED)
     * @param credHolderTypeGroupMap CredHolderType → ZK Group mapping (required for group assignment)
     * @return UserTuple with all related records as a single work unit
     * @throws SkipDomainObjectException if credential should not be synced
     * @throws UnconvertableDomainObjectException if credential cannot be converted
     */
    fun toUserTuple(
        cred: Cred,
        timezoneId: Int = 1,
        dateFormatOption: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.DISABLED,
        credHolderTypeGroupMap: CredHolderTypeGroupMap? = null
    ): UserTuple {
        // COMMAND_CODE creds carry only a PIN used as a command code, which Omni doesn't model
        if (cred.lifecycle == CredLifecycle.COMMAND_CODE) {
            throw SkipDomainObjectException("PIN-only command cred (COMMAND_CODE) not supported")
        }
        val credNum = cred.cardPin?.credNum
        // The user table CardNo holds at most 32 bits
        if (credNum != null && credNum.bitLength() > MAX_USER_TABLE_CARD_BITS) {
            // For a non-negative number, bitLength is its binary width. 4294967295 (2^32 - 1) has
            // 32 bits and passes, while 4294967296 has 33 and is rejected.
            throw UnconvertableDomainObjectException("CredNum $credNum exceeds the 32-bit limit of the user table CardNo")
        }
        // The device password holds 1 to 6 characters; any other PIN is not pushed
        val pin = DbFacade.getPin(cred)?.takeIf { it.length in MIN_PIN_LEN..MAX_PIN_LEN }
        // A PIN outside 1 to 6 characters is dropped without notice. A cred that still has a card
        // number is pushed with no device password, and only a cred with neither is skipped.
        if (credNum == null && pin == null) {
            throw SkipDomainObjectException("No card number or PIN")
        }

        // This runs before any record is built, so a cred without a granting binding for this door
        // is skipped as a whole.
        checkPrivBindings(cred)

        val holder = cred.credHolder
        val name = cred.name

        // Derive first/last names for UserTuple.ExtUser
        // Use CredHolder names if available, otherwise those of the cred
        val firstName: String
        val lastName: String
        if (holder != null) {
            firstName = holder.first
            lastName = holder.last
        } else {
            firstName = cred.first
            lastName = cred.last
        }

        val modifiers = AccessTransaction.getDoorAccessModifiers(cred)

        val effective = AccessTransaction.getEffective(cred)
        val expires = AccessTransaction.getExpires(cred)

        val group = getGroupForCredHolder(holder, credHolderTypeGroupMap)

        val startTime = ZkOmniDateFormat.encodeStartTime(effective, dateFormatOption, timeZone)
        val endTime = ZkOmniDateFormat.encodeEndTime(expires, dateFormatOption, timeZone)
        val rawEndTime = ZkOmniDateFormat.endTimeUnderStartTime(startTime, endTime, dateFormatOption)
        // The user PIN is the cred unid, and toEvtBuilders relies on this when it looks a Cred up
        // by the pin the device reports. name!! throws if the cred has no name.
        val user = User(
            cardNo = credNum?.toString(),
            pin = cred.unid, // For UPDATE_USER: PIN = cred.unid
            password = pin,  // Device-unlock PIN (see pin derivation above)
            group = group,
            startTime = startTime,
            endTime = rawEndTime,
            name = tabsToSpaces(name!!), // name is NOT NULL - TAB not supported
            adminLevel = if (modifiers.administrator == true) 14 else 0, // 0=User, 14=Admin
            disabled = if (getCredValidity(cred)) 0 else 1
        )

        // Extended options: "0" unless the cred is a visitor or has extended
        // door time; then a bit string whose last two bits are those flags.
        val visitor: Int = if (cred.lifecycle == CredLifecycle.VISITOR) 1 else 0
        val extDoorTime: Int = if (modifiers.extDoorTime == true) 1 else 0

        // The options string has 30 zero bits in groups of eight, then the visitor bit, then the
        // extended door time bit, 32 bits in all. A visitor without extended door time gives
        // "00000000 00000000 00000000 00000010".
        val extUser = ExtUser(
            uid = cred.unid!!,
            options = if (visitor == 0 && extDoorTime == 0) {
                "0"
            } else {
                "00000000 00000000 00000000 000000$visitor$extDoorTime"
            },
            firstName = firstName,
            lastName = lastName
        )
        val userAuthorize = UserAuthorize(cred.unid!!, timezoneId, 1) // 1 = enabled

        return UserTuple(user, extUser, userAuthorize)
    }

    /**
     * Converts a Cred of a CredHolder to a ZK Omni `mulcarduser` row keyed by
     * the holder's unid, together with the holder's User tuple when this is
     * the holder's first cred.
     *
     * @param cred The credential to convert
     * @param credHolder The holder the card belongs to (supplies the keyid)
     * @param isFirstForHolder Whether the holder's User tuple is built as well
     * @param isMainCard Drives `isauxcard` (0=main, 1=aux)
     * @param timezoneId timezone for the embedded UserTuple (default 1)
     * @param dateFormatOption date format mode for the embedded UserTuple
     * @param credHolderTypeGroupMap CredHolderType -> Group map for the embedded UserTuple
     * @throws SkipDomainObjectException if the cred is a command code or no priv binding grants access
     * @throws UnconvertableDomainObjectException if the card number exceeds 64 bits
     */
    fun toMulCardCredApiUpdate(
        cred: Cred,
        credHolder: CredHolder,
        isFirstForHolder: Boolean,
        isMainCard: Boolean = isFirstForHolder,
        timezoneId: Int = 1,
        dateFormatOption: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.DISABLED,
        credHolderTypeGroupMap: CredHolderTypeGroupMap? = null
    ): MulCardCredApiUpdate {
        if (cred.lifecycle == CredLifecycle.COMMAND_CODE) {
            throw SkipDomainObjectException("PIN-only command cred (COMMAND_CODE) not supported")
        }
        val credNum = cred.cardPin?.credNum
        // mulcarduser takes up to 64 bits, unlike the 32-bit CardNo of the user table. So 2^64 - 1
        // ("ffffffffffffffff" in hex) still passes.
        if (credNum != null && credNum.bitLength() > MAX_MUL_CARD_USER_CARD_BITS) {
            throw UnconvertableDomainObjectException("CredNum $credNum exceeds the 64-bit limit of the mulcarduser CardNo")
        }

        // This runs before the holder tuple is built, so a cred without access to this door never
        // creates the holder's ZK user.
        checkPrivBindings(cred)

        // Only the holder's first cred carries the User tuple, so the ZK user is written once per
        // holder and later creds add only card rows. isMainCard defaults to the same flag, which
        // makes the first card the main one.
        val userTuple = if (isFirstForHolder) {
            // First cred of the holder materializes the ZK user for its keyid
            buildUserTupleForCredHolder(credHolder, timezoneId, dateFormatOption,
                credHolderTypeGroupMap)
        } else {
            null
        }

        // A cred without a card number gets no mulcarduser row
        val mulCardUser = if (credNum != null) {
            // keyid ties the card to the ZK user whose pin is the holder unid, as built by
            // buildUserTupleForCredHolder. cardNo64 is lowercase hex without leading zeros:
            // credNum 305419896 becomes "12345678", and 255 becomes "ff". toEvtBuilders parses the
            // reported cardNo back from the same base.
            MulCardUser(
                keyid = credHolder.unid!!,
                cardNo64 = credNum.toString(16),
                disabled = if (getCredValidity(cred)) 0 else 1,
                isauxcard = if (isMainCard) 0 else 1
            )
        } else {
            null
        }

        return MulCardCredApiUpdate(userTuple, mulCardUser)
    }

    /**
     * Builds the ZK User/ExtUser/UserAuthorize tuple for a CredHolder, used
     * when materializing the ZK user a mulcarduser row's keyid points at.
     * Mirrors [toUserTuple] but without the per-cred checks - validity comes
     * from the holder and the password is the holder's device password
     * ([devicePasswordForCredHolder]).
     */
    internal fun buildUserTupleForCredHolder(
        credHolder: CredHolder,
        timezoneId: Int,
        dateFormatOption: ZkOmniDateFormat.DateFormatOption,
        credHolderTypeGroupMap: CredHolderTypeGroupMap?
    ): UserTuple {
        // Missing names become empty strings, so ExtUser never gets a null. A holder with no name
        // and no first or last name gets an empty User name.
        val firstName = credHolder.first ?: ""
        val lastName = credHolder.last ?: ""
        // Fall back to first + last when the holder has no name
        val name = credHolder.name ?: "$firstName $lastName".trim()
        val administrator = credHolder.doorAccessModifiers?.administrator == true
        val group = getGroupForCredHolder(credHolder, credHolderTypeGroupMap)
        val startTime = ZkOmniDateFormat.encodeStartTime(credHolder.effective, dateFormatOption, timeZone)
        // cardNo stays null because the holder's cards go out as mulcarduser rows. The pin is the
        // holder unid, which matches the multi-card branch of toEvtBuilders that looks up a
        // CredHolder by the reported pin. Disabled follows holder.enabled only, and the holder's
        // expiry reaches the device through endTime.
        val user = User(
            cardNo = null,
            pin = credHolder.unid,
            password = devicePasswordForCredHolder(credHolder),
            group = group,
            startTime = startTime,
            endTime = ZkOmniDateFormat.endTimeUnderStartTime(startTime,
                ZkOmniDateFormat.encodeEndTime(credHolder.expires, dateFormatOption, timeZone),
                dateFormatOption),
            name = tabsToSpaces(name), // name is NOT NULL - TAB not supported
            adminLevel = if (administrator) 14 else 0,
            disabled = if (credHolder.enabled) 0 else 1
        )
        val extUser = ExtUser(credHolder.unid!!, "0", firstName, lastName)
        val userAuthorize = UserAuthorize(credHolder.unid!!, timezoneId, 1)
        return UserTuple(user, extUser, userAuthorize)
    }

    /**
     * The device password for a holder's User row. Without creds it is the
     * holder's own non-blank PIN; otherwise the PIN of the lowest-unid valid,
     * non-command-code cred that [opensDoor] accepts. The device holds one
     * password per user, so differing PINs are logged. A PIN outside 1 to 6
     * characters is dropped.
     *
     * [opensDoor] defaults to [grantsDoorAccess].
     */
    internal fun devicePasswordForCredHolder(
        credHolder: CredHolder,
        opensDoor: (Cred) -> Boolean = { grantsDoorAccess(it) }
    ): String? {
        // A holder with no creds falls back to its own PIN, and a blank PIN counts as none.
        val pin = if (credHolder.creds.isEmpty()) {
            credHolder.pin?.takeIf { it.isNotBlank() }
        } else {
            // Sorting by unid makes the choice stable across runs. With valid creds 12 (PIN 1111)
            // and 7 (PIN 2222), cred 7 wins and 2222 is pushed. Creds without a PIN drop out
            // before the first one is picked.
            val pins = credHolder.creds
                .filter { it.lifecycle != CredLifecycle.COMMAND_CODE &&
                    getCredValidity(it) && opensDoor(it) }
                .sortedBy { it.unid }
                .mapNotNull { DbFacade.getPin(it) }
            if (pins.distinct().size > 1) logger.warn(logPrefix +
                "devicePasswordForCredHolder: credHolder ${credHolder.unid} has " +
                "${pins.distinct().size} different PINs among its credentials " +
                "granted this door; the device holds one per user, so only the " +
                "PIN of its lowest-unid credential works here")
            pins.firstOrNull()
        }
        // The length check runs after the choice. If the lowest-unid PIN falls outside 1 to 6
        // characters, the holder gets no password, even when another cred has a usable one.
        return pin?.takeIf { it.length in MIN_PIN_LEN..MAX_PIN_LEN }
    }

    /** Validates that at least one of the cred's priv bindings grants access
     *  to this door. */
    private fun checkPrivBindings(cred: Cred) {
        val privBindings = DbFacade.getPrivBindings(cred)
        // An empty list gets its own message, so the log tells "no bindings" apart from "bindings
        // that don't reach this door". The first granting binding ends the search.
        if (privBindings.isEmpty())
            throw SkipDomainObjectException("No privBindings")
        for (privBinding in privBindings) {
            if (grantsAccess(privBinding)) {
                logger.info("${logPrefix}grants access for ${CredRef(cred)}: PrivBinding with unid=${privBinding.unid}")
                return
            }
        }
        throw SkipDomainObjectException("No privBinding grants access")
    }

    /**
     * Whether the cred has a grant for this door that the device can express:
     * some priv binding grants access and its schedule restriction is
     * supported ([getScheduleForCred] does not throw).
     */
    fun grantsDoorAccess(cred: Cred): Boolean {
        val privBindings = DbFacade.getPrivBindings(cred)
        // A cred with no granting binding fails here without walking schedules. A granting binding
        // whose restriction is "never" or inverted makes getScheduleForCred throw, so the cred
        // counts as not opening the door and its PIN is not chosen as a holder's device password.
        if (privBindings.none { grantsAccess(it) }) return false
        return try {
            getScheduleForCred(cred)
            true
        } catch (e: UnconvertableDomainObjectException) {
            logger.info("${logPrefix}grantsDoorAccess: ${CredRef(cred)} has no grant the device can express: $e")
            false
        }
    }

    /**
     * [grantsDoorAccess] for a [CredHolder], evaluated on a cred standing in
     * for the holder.
     */
    fun credHolderGrantsDoorAccess(credHolder: CredHolder): Boolean =
        grantsDoorAccess(credStandingInFor(credHolder))

    /**
     * [getScheduleForCred] for a [CredHolder], evaluated on a cred standing in
     * for the holder.
     */
    fun getScheduleForCredHolder(credHolder: CredHolder): Sched? =
        getScheduleForCred(credStandingInFor(credHolder))

    /** An enabled, unsaved cred of the holder and its account. */
    private fun credStandingInFor(credHolder: CredHolder): Cred = Cred().apply {
        // This cred is built in memory only. It lets the cred-based checks run for a holder, with
        // the holder's account set and enabled true.
        this.credHolder = credHolder
        this.account = credHolder.account
        this.enabled = true
    }

    private fun grantsAccess(pb: PrivBinding): Boolean {
        // Check for expiration
        if (pb.expires?.before(Date()) == true) {
            logger.info("${logPrefix}expired: $pb")
            return false
        }
        
        // Check PrivBinding.devAsDoorAccessPriv for direct door access
        val devAsDoorAccessPriv: Dev? = pb.devAsDoorAccessPriv
        if (devAsDoorAccessPriv != null) {
            // A dev group target grants access when this door is a member. Any other dev must be
            // this door itself.
            val doorMatches = if (devAsDoorAccessPriv.devType == DevType.DEV_GROUP)
                // Dev group: check whether this door is in it
                RestrictionEvaluator.inDevGroup(doorRef.unid!!, ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java))
            else
                devAsDoorAccessPriv.unid == doorRef.unid
            if (doorMatches) {
                logger.info("${logPrefix}grants access for doorRef=$doorRef via devAsDoorAccessPriv")
                return true
            }
        }
        
        // Check PrivBinding.priv for door-type priv
        val priv: Priv? = pb.priv
        // The priv is consulted only when the direct target does not match this door.
        if (priv != null && grantsAccess(priv)) {
            logger.info("${logPrefix}grants access via ${PrivRef(priv)}")
            return true
        }

        return false
    }

    private fun grantsAccess(priv: Priv): Boolean {
        // Check if priv is of type DOOR
        if (priv.privType != PrivType.DOOR) {
            return false
        }
        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
        // Check if any DoorAccessPrivElement grants access for this door
        return doorAccessPriv.elements.any { element ->
            // Check for expiration
            if (element.expires?.before(Date()) == true) {
                logger.info("${logPrefix}expired: DoorAccessPrivElement unid=${element.unid}")
                return@any false
            }
            
            // Check if door matches (either directly or via dev group)
            val elemDoor = element.door
            val elemDevGroup = element.devGroup
            // A door set on the element takes precedence over its dev group. An element naming
            // neither grants nothing.
            if (elemDoor != null) {
                elemDoor.unid == this.doorRef.unid
            } else if (elemDevGroup != null) {
                // Check if this door is in the dev group
                RestrictionEvaluator.inDevGroup(this.doorRef.unid!!, ObjectModel.proxySafeCast(elemDevGroup, DevGroup::class.java))
            } else {
                false
            }
        }
    }

    /**
     * Gets the schedule restriction for a cred at this door.
     * 
     * Retrieves the schedule from the first matching grant.
     * If no schedule is configured, returns null (24/7 access).
     * 
     * @param cred The credential to check
     * @return Sched if schedule is configured, null for 24/7 access
     * @throws UnconvertableDomainObjectException if the matching schedule restriction is "never" or inverted
     */
    fun getScheduleForCred(cred: Cred): Sched? {
        val privBindings = DbFacade.getPrivBindings(cred)
        
        // Bindings are walked in the order DbFacade returns them, and the first schedule found is
        // returned. A matching grant without a schedule does not end the walk, so a later grant
        // that has one still decides. Null (24/7) comes back only when no matching grant carries a
        // schedule.
        for (pb in privBindings) {
            // Check expiration
            if (pb.expires?.before(Date()) == true) {
                continue
            }
            
            // Check PrivBinding.devAsDoorAccessPriv for direct door access
            val devAsDoorAccessPriv: Dev? = pb.devAsDoorAccessPriv
            val directDoorMatches = if (devAsDoorAccessPriv == null) {
                false
            } else if (devAsDoorAccessPriv.devType == DevType.DEV_GROUP) {
                RestrictionEvaluator.inDevGroup(doorRef.unid!!, ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java))
            } else {
                devAsDoorAccessPriv.unid == doorRef.unid
            }
            if (directDoorMatches) {
                // A direct grant reads only the binding's own restriction and checks it even when
                // it is empty. The element, priv and binding chain below skips empty restrictions
                // instead.
                val restriction = pb.schedRestriction
                if (restriction != null) {
                    checkSchedRestrictionSupported(restriction, "PrivBinding")
                    val sched = restriction.sched
                    if (sched != null) {
                        logger.debug("${logPrefix}getScheduleForCred: found schedule ${sched.unid} from PrivBinding.schedRestriction")
                        return sched
                    }
                }
            }
            
            // Check priv-based access
            val priv: Priv? = pb.priv
            if (priv != null && priv.privType == PrivType.DOOR) {
                val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
                for (element in doorAccessPriv.elements) {
                    if (element.expires?.before(Date()) == true) {
                        continue
                    }

                    // Check if door matches
                    val elemDoor = element.door
                    val elemDevGroup = element.devGroup
                    val doorMatches = if (elemDoor != null) {
                        elemDoor.unid == doorRef.unid
                    } else if (elemDevGroup != null) {
                        RestrictionEvaluator.inDevGroup(doorRef.unid!!, ObjectModel.proxySafeCast(elemDevGroup, DevGroup::class.java))
                    } else {
                        false
                    }
                    
                    if (doorMatches) {
                        // Check schedule restrictions in order: Element → Priv → PrivBinding
                        // First non-empty schedule restriction is used
                        val restriction = listOf(
                            element.schedRestriction,
                            priv.schedRestriction,
                            pb.schedRestriction
                        ).firstOrNull { it != null && !it.isEmpty }

                        // An empty element restriction lets the priv's or the binding's apply. A
                        // supported restriction without a sched returns nothing here, and the walk
                        // goes on.
                        if (restriction != null) {
                            checkSchedRestrictionSupported(restriction, "DoorAccessPrivElement/Priv/PrivBinding")
                            val sched = restriction.sched
                            if (sched != null) {
                                logger.debug("${logPrefix}getScheduleForCred: found schedule ${sched.unid} for door ${doorRef.unid}")
                                return sched
                            }
                        }
                    }
                }
            }
        }
        
        // No schedule configured = 24/7 access
        logger.debug("${logPrefix}getScheduleForCred: no schedule restriction found, using 24/7")
        return null
    }

    /**
     * Rejects schedule restrictions that ZK Omni cannot evaluate.
     * @throws UnconvertableDomainObjectException if the restriction is "never" (invert=true, sched=null)
     * @throws UnconvertableDomainObjectException if the restriction is inverted (invert=true)
     */
    private fun checkSchedRestrictionSupported(schedRestriction: SchedRestriction, source: String) {
        // "Never" restriction: invert = true and sched = null (always deny)
        if (schedRestriction.isNever) {
            // Either form throws, so a matching grant that carries such a restriction makes the
            // cred unconvertable for this door. It does not fall back to 24/7 access.
            throw UnconvertableDomainObjectException("${logPrefix}${source} has 'never' schedule restriction (invert=true, sched=null) which is not supported by ZK Omni")
        }
        
        // Inverted restrictions (sched + invert=true) are not supported
        if (schedRestriction.invert) {
            throw UnconvertableDomainObjectException("${logPrefix}${source} has inverted schedule restriction which is not supported by ZK Omni")
        }
    }

    /**
     * Replaces TAB characters with spaces - TAB not supported in ZK Omni names.
     */
    private fun tabsToSpaces(s: String) = s.replace("\t", " ")

    /**
     * Whether a cred is valid on the device: enabled and not expired.
     */
    fun getCredValidity(cred: Cred): Boolean {
        // cred disabled?
        if (!cred.enabled) return false

        // expired cred?
        val expires = AccessTransaction.getExpires(cred)

        if (expires != null) {
            // A cred whose expiry is exactly now is still valid. Only a time strictly before now
            // makes it invalid.
            if (expires.before(Date())) return false
        }
        return true
    }

    /**
     * Convert one device log entry into event builders.
     *
     * [doorMode] is this door's verification mode; it is used to split the
     * INCORRECT_VERIFICATION_MODE denial into distinct denial codes (see
     * [toEvtCodeAndSubCode]).
     *
     * @return the event builders, empty if the log entry maps to no event
     */
    fun toEvtBuilders(
        rtLog: RtLog,
        session: Session,
        door: Door,
        // When set, looked-up creds and holders must belong to this account
        accountRef: EvtAccountRef?,
        doorMode: DoorMode? = null,
    ): List<EvtBuilder> {
        // hasCardNo is needed before the mapping because it chooses between denial codes in
        // toEvtCodeAndSubCode.
        val hasCardNo = rtLogHasCardNo(rtLog.cardNo)
        val code = toEvtCodeAndSubCode(rtLog.event, hasCardNo, rtLog.verifyType, doorMode) ?: return emptyList()
        val evtBuilder = EvtBuilder(code.evtCode)
        // Set EvtSubCode if available
        val evtSubCode = code.evtSubCode
        if (evtSubCode != null) evtBuilder.evtSubCode(evtSubCode)
        // EXTERNAL code/subcode: preserve the raw vendor code id and message.
        if (code.evtCode == EvtCode.EXTERNAL) {
            // EXTERNAL codes carry the raw device event number and its message text. An event
            // number that EventCode does not know maps to EXTERNAL in toEvtCodeAndSubCode and then
            // throws here, so that log entry yields no event.
            evtBuilder.externalEvtCodeId(rtLog.event.toString())
            val ec = EventCode.forCode(rtLog.event)
                ?: throw UnconvertableDomainObjectException("Unknown RtLog event ${rtLog.event}")
            val evtCodeMessage = Messages.getString("ZkTeco.Omni.EventCode.${ec}")
            evtBuilder.externalEvtCodeText(evtCodeMessage)
        }
        // The subcode can be EXTERNAL under a specific z9 code. In that case the raw number and
        // text go to the subcode fields instead.
        if (code.evtSubCode == EvtSubCode.EXTERNAL) {
            evtBuilder.externalSubCodeId(rtLog.event.toString())
            val ec = EventCode.forCode(rtLog.event)
                ?: throw UnconvertableDomainObjectException("Unknown RtLog event ${rtLog.event}")
            val evtCodeMessage = Messages.getString("ZkTeco.Omni.EventCode.${ec}")
            evtBuilder.externalSubCodeText(evtCodeMessage)
        }
        // Reader disassembly alarm and its release: secondary tamper aspect
        if ( rtLog.event == EventCode.READER_DISASSEMBLY_ALARM.code ||
             rtLog.event == EventCode.READER_DISASSEMBLY_ALARM_RELEASE.code) {
            // The alarm and its release carry the same aspect, so the TAMPER_NORMAL lines up with
            // the TAMPER it clears.
            evtBuilder.devAspect(DevAspect.SECONDARY_TAMPER)
        }
        // Door dismantling alarm: tertiary tamper aspect
        if (rtLog.event== EventCode.DOOR_DISMANTLING_ALARM.code) {
            evtBuilder.devAspect(DevAspect.TERTIARY_TAMPER)
        }
        // Duress: the door is opened with a duress password; the event carries
        // the DURESS modifier and a separate DURESS event is added below.
        val isDuress = rtLog.event == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1.code ||
            rtLog.event == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD2.code
        if (isDuress) {
            evtBuilder.evtModifier(EvtModifier.DURESS)
        }
        // Mark granted card transactions with USED_CARD
        if (hasCardNo && code == EvtCodeAndSubCode.DOOR_ACCESS_GRANTED) evtBuilder.evtModifier(EvtModifier.USED_CARD)

        // Parse timestamp once so it can be reused for a second (DURESS) event.
        val hwDateTime: Date? = try {
            // rtLog.time!! throws when the time is missing. The catch turns that, like any parse
            // failure, into an event flagged INACCURATE_HW_TIME instead of dropping the log.
            parseEventDate(rtLog.time!!)
        } catch (e: Exception) {
            logger.warn("Unable to parse event time: ${rtLog.time}")
            null
        }
        if (hwDateTime != null) {
            evtBuilder.hwDateTime_CheckAccuracy(DateTime(hwDateTime))
        } else {
            // No usable device time: accept the event and flag it.
            evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)
        }
        evtBuilder.dev(door)
        // The cardNo is a hex string, "0" when no card; the pin is the cred unid, 0 when none.
        val cardNoStr = rtLog.cardNo?.takeIf { it != "0" }
        val credUnid = rtLog.pin?.takeIf { it != 0 }
        var credNum: BigInteger? = null
        var findCred: Cred? = null

        if (cardNoStr != null) {
            // The cardNo is parsed as hex, the base toMulCardCredApiUpdate writes, so "ff" gives
            // credNum 255. A malformed value leaves credNum null, and then only the pin can
            // identify the cred.
            credNum = try { BigInteger(cardNoStr, 16) } catch (e: NumberFormatException) {
                logger.warn("Unable to parse cardNo as hex (SDK V1.3 7.2 says hex): ${rtLog.cardNo}")
                null
            }
        }

        val siteCodeStr = rtLog.siteCode
        // Facility code: a non-numeric siteCode becomes null but keeps the log.
        val facilityCode = siteCodeStr?.takeIf { it.isNotEmpty() && it != "0" }?.toIntOrNull()
        // An empty or "0" siteCode means no facility code and is not warned about. Only a
        // non-numeric value is.
        if (siteCodeStr != null && facilityCode == null && siteCodeStr != "0" && siteCodeStr.isNotEmpty()) {
            logger.warn("Unable to parse siteCode as Int: $siteCodeStr")
        }

        // 1st: unid lookup by the pin the device reports
        if (credUnid != null) {
            logger.info("${logPrefix}Looking up Cred by unid: $credUnid")
            // The cred is read by primary key, because the user PIN the device reports is the cred
            // unid written in toUserTuple.
            findCred = session.get(Cred::class.java, credUnid)
            
            // Validate if cred and accountRef could be retrieved
            if (findCred != null) {
                // With an accountRef, a cred from another account or with no account is discarded,
                // so an event never gets a cred from a different account.
                if (accountRef != null) {
                    val credAccount = findCred.account
                    if (credAccount == null) {
                        logger.warn("${logPrefix}Cred ${findCred.unid} has no account")
                        findCred = null
                    } else if (credAccount.unid != accountRef.unid) {
                        logger.warn("${logPrefix}Cred ${findCred.unid} has account ${credAccount.unid}, not ${accountRef.unid}")
                        findCred = null
                    } else {
                        logger.info("${logPrefix}Matching $accountRef, looked up ${CredRef(findCred)}")
                    }
                } else {
                    logger.info("${logPrefix}No accountRef, looked up ${CredRef(findCred)}")
                }
            } else {
                logger.warn("${logPrefix}No Cred found for unid: $credUnid")
            }

            // Validate if cred.cardNum, if present, matches rtLog.cardNo, if provided
            if (findCred != null && credNum != null) {
                // A cred whose own card number differs from the presented one is dropped, and the
                // card number lookup below decides instead. A cred without a card number is kept.
                val credCredNum = findCred.cardPin?.credNum
                if (credCredNum != null && credCredNum != credNum) {
                    logger.warn("${logPrefix}${CredRef(findCred)} has credNum $credCredNum, not $credNum")
                    findCred = null
                }
            }
        }
        // The card number lookup runs whenever the pin gave no usable cred, including after a pin
        // match was rejected.
        if (findCred != null) {
            evtBuilder.credAndCredHolder(findCred)
        } else if (credNum != null) {
            // 2nd: fall back to an exact card number match within the account
            val matchingCreds = DbFacade.addAccountCriteria(accountRef,
                session.createCriteria(Cred::class.java))
                .add(Restrictions.eq(ObjPropertyAuto.Cred.cardPin.propertyName +
                    "." + ObjPropertyAuto.CardPin.credNum.propertyName, credNum))
                .list() as List<Cred>

            // Zero matches attach no cred, and neither do several, because the card number alone
            // cannot tell them apart. The bare card number and facility code are still recorded.
            if (matchingCreds.isEmpty()) {
                logger.info("$logPrefix" + "toEvtBuilder: No Cred found for cardNumber=$credNum")
                findCred = null
            } else if (matchingCreds.size > 1) {
                logger.warn("$logPrefix" + "toEvtBuilder: Multiple Creds found for cardNumber=$credNum")
                matchingCreds.forEach { logger.warn("$logPrefix" + " ${CredRef(it)}") }
                findCred = null
            } else {
                findCred = matchingCreds[0]
            }
            if (findCred != null) {
                logger.info("${logPrefix}Matched Cred by card number $credNum: ${CredRef(findCred)}")
                evtBuilder.credAndCredHolder(findCred)
            } else {
                // cred not found, but we have a cred number + facility code. Set that.
                logger.info("${logPrefix}No Cred found for card number $credNum")
                evtBuilder.evtCredRef(EvtCredRef(credNum, facilityCode, null))
            }
        } else if (ZkOmniDriver.MULTI_CARD_USER_MODE_ENABLED && credUnid != null) {
            // Multi-card user mode: the device users are CredHolders, so the pin
            // is the CredHolder unid
            val credHolderForPin = session.get(CredHolder::class.java, credUnid)
            // This is reached only without a card number, after the pin found no usable cred. In
            // multi-card mode a device user is a CredHolder, so the pin is read as a holder unid,
            // and the holder is attached without a cred.
            when {
                credHolderForPin == null ->
                    logger.info("${logPrefix}No CredHolder found for Pin: ${rtLog.pin} (multi-card mode biometric grant)")

                // This mirrors the cred account check. A holder from another account, or one with
                // no account while accountRef is set, is not attached.
                accountRef != null && credHolderForPin.account?.unid != accountRef.unid ->
                    logger.warn("${logPrefix}CredHolder ${credHolderForPin.unid} has " +
                        "account ${credHolderForPin.account?.unid}, not ${accountRef.unid}; not attaching")

                else -> {
                    logger.info("${logPrefix}Matched CredHolder by Pin: ${credHolderForPin.unid} " +
                        "(multi-card mode biometric grant)")
                    evtBuilder.credHolder(credHolderForPin)
                }
            }
        }

        val result = mutableListOf(evtBuilder)
        // Emit a separate DURESS event with the same timestamp, dev and cred attribution.
        if (isDuress) {
            // The second event repeats the device time, the door and the same cred or card number
            // as the first, so both line up in the event log.
            val duressBldr = EvtBuilder(EvtCode.DURESS)
                .evtModifier(EvtModifier.DURESS)
                .dev(door)
            if (hwDateTime != null) duressBldr.hwDateTime_CheckAccuracy(DateTime(hwDateTime))
            if (findCred != null) duressBldr.credAndCredHolder(findCred)
            else if (credNum != null) duressBldr.evtCredRef(EvtCredRef(credNum, facilityCode, null))
            result.add(duressBldr)
        }
        return result
    }

    /**
     * The incorrect-verification-mode denial code, split by the door's
     * verification mode.
     *
     * [doorMode] is the door's verification mode (null when unknown).
     */
    internal fun incorrectVerificationModeDenial(
        hasCardNo: Boolean,
        verifyType: String?,
        doorMode: DoorMode?,
    ): EvtCodeAndSubCode = when {
        // Card presented where the door also requires a confirming PIN
        hasCardNo && doorMode != null &&
            doorMode.allowCard == true && doorMode.requireConfirmingPinWithCard == true ->
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN
        // Order matters here. The confirming-PIN case must be tested before this general card
        // case, which would otherwise catch it.
        hasCardNo ->
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD
        // Without a card, verifyType separates a PIN attempt from the rest. Every other verify
        // type is reported as a biometric denial.
        verifyType?.trim() == VERIFY_TYPE_PASSWORD ->
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN
        else ->
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_BIO
    }

    /**
     * Maps a ZK Omni event code to a z9 event code and subcode.
     *
     * hasCardNo: For USER_NOT_REGISTERED1 and INCORRECT_VERIFICATION_MODE it selects the denial code.
     *
     * [verifyType] and [doorMode] are used for INCORRECT_VERIFICATION_MODE only
     * (see [incorrectVerificationModeDenial]). Unknown codes map to EXTERNAL.
     */
    internal fun toEvtCodeAndSubCode(eventCode: Int, hasCardNo: Boolean, verifyType: String?=null, doorMode: DoorMode? = null): EvtCodeAndSubCode? {
        return when (eventCode) {
            // === Successful Access ===
            EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION1.code,
            EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION2.code,
            EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION3.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_GRANTED

            // === Access Denied ===
            // Unknown card number, or an unregistered user without a card
            EventCode.USER_NOT_REGISTERED1.code ->
                if (hasCardNo)
                    // hasCardNo separates an unknown card number from other unregistered users,
                    // who get only the generic external denial.
                    EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
                else EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL

            // === Door Control ===
            EventCode.OPEN_DOOR_REMOTELY.code ->
                EvtCodeAndSubCode.MOMENTARY_UNLOCK
            EventCode.DOOR_OPEN_BY_EXIT_BUTTON.code ->
                EvtCodeAndSubCode.EXIT_REQUESTED

            // === Special Cards ===
            EventCode.FIRST_USER_OPENS_DOOR1.code,
            EventCode.FIRST_USER_OPENS_DOOR2.code,
            EventCode.FIRST_USER_OPENS_DOOR3.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_GRANTED

            // === Multi-user authentication ===
            EventCode.MULTIPLE_USERS_OPEN_DOOR1.code,
            EventCode.MULTIPLE_USERS_OPEN_DOOR2.code,
            EventCode.MULTIPLE_USERS_OPEN_DOOR3.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_GRANTED

            // Waiting for additional verification - informational, not a final event.
            EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION1.code,
            EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION2.code,
            EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION3.code ->
                EvtCodeAndSubCode.EXTERNAL

            // Multi-user verification not completed by the other users
            EventCode.MULTI_USER_VERIFICATION1.code,
            EventCode.MULTI_USER_VERIFICATION2.code,
            EventCode.MULTI_USER_VERIFICATION3.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED_NO_MULTI_CRED_PRESENTED

            // === Door State ===
            EventCode.DOOR_OPEN.code ->
                EvtCodeAndSubCode.DOOR_OPENED
            EventCode.DOOR_CLOSED.code ->
                EvtCodeAndSubCode.DOOR_CLOSED

            // === Access Denied ===
            EventCode.BLACKLIST.code,
            EventCode.PROHIBITED_USER.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV

            // === Security ===
            EventCode.TAMPER_ALARM.code ->
                EvtCodeAndSubCode.TAMPER

            EventCode.DOOR_OPENED_ACCIDENTALLY.code ->
                EvtCodeAndSubCode.DOOR_FORCED

            EventCode.READER_DISASSEMBLY_ALARM.code ->
                EvtCodeAndSubCode.TAMPER

            EventCode.READER_DISASSEMBLY_ALARM_RELEASE.code ->
                // Reader disassembly alarm release (counterpart to READER_DISASSEMBLY_ALARM)
                EvtCodeAndSubCode.TAMPER_NORMAL

            EventCode.DOOR_DISMANTLING_ALARM.code ->
                EvtCodeAndSubCode.TAMPER

            // A duress open maps to a grant here. toEvtBuilders adds the DURESS modifier and a
            // second DURESS event.
            EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1.code,
            EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD2.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_GRANTED   // duress open still grants access

            // === Power / Battery ===
            EventCode.BATTERY_VOLTAGE_TOO_LOW.code ->
                EvtCodeAndSubCode.BATTERY_LOW

            EventCode.REPLACE_BATTERY_IMMEDIATELY.code ->
                EvtCodeAndSubCode.BATTERY_CRITICAL

            EventCode.BATTERY_POWER_FAILURE.code ->
                EvtCodeAndSubCode.BATTERY_FAIL

            EventCode.MAINS_POWER_FAILURE.code ->
                EvtCodeAndSubCode.POWER_OFF_PRIMARY

            EventCode.MAINS_POWER_RECOVERED.code ->
                EvtCodeAndSubCode.POWER_PRIMARY

            // === System State ===
            EventCode.START_DEVICE.code ->
                EvtCodeAndSubCode.LOCK_STARTUP

            EventCode.DOOR_LOCKED.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED

            // === Schedule / verification denials ===
            EventCode.INVALID_TIME_PERIOD.code,
            EventCode.OPEN_DOOR_BY_VERIFICATION_DURING_NON_VALID_TIME_PERIOD1.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED

            EventCode.INCORRECT_VERIFICATION_MODE.code ->
                // The door verification mode does not allow it; split by door mode
                incorrectVerificationModeDenial(hasCardNo, verifyType, doorMode)

            EventCode.UNAUTHORIZED_ACCESS.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV

            EventCode.CARD_REPORTED_LOST.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE_LOST

            EventCode.USER_PRIVILEGE_EXPIRES1.code,
            EventCode.USER_PRIVILEGE_EXPIRES2.code,
            EventCode.USER_PRIVILEGE_EXPIRES3.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED

            EventCode.APB.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_APB

            EventCode.INTERLOCK.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_AIRLOCK

            EventCode.SWITCHED_FROM_AC_TO_EMERGENCY_DC_POWER.code ->
                EvtCodeAndSubCode.POWER_OFF_PRIMARY
            EventCode.SWITCHED_FROM_DC_BACK_TO_AC_POWER.code ->
                EvtCodeAndSubCode.POWER_PRIMARY

            EventCode.READER_ONLINE.code ->
                EvtCodeAndSubCode.CRED_READER_ONLINE
            EventCode.READ_HEAD_OFFLINE_ALARM.code ->
                EvtCodeAndSubCode.CRED_READER_OFFLINE

            EventCode.PRESS_EXIT_BUTTON_DURING_NON_VALID_TIME_PERIOD.code ->
                EvtCodeAndSubCode.EXIT_REQUEST_DENIED

            // === Other important events ===
            EventCode.EMERGENCY_BATTERY_LOW_VOLTAGE.code ->
                EvtCodeAndSubCode.BATTERY_LOW

            // === Backend verification events ===
            EventCode.APB_SUCCESSFUL_VERIFICATION.code,
            EventCode.BACKEND_COMPARISON_PASSED_DOOR_OPENED.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_GRANTED

            EventCode.VIDEO_INTERCOM_REMOTE_DOOR_OPENING.code ->
                EvtCodeAndSubCode.MOMENTARY_UNLOCK

            EventCode.BACKEND_COMPARISON_FAILED.code ->
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL

            EventCode.BACKEND_BLOCKLIST_MATCH_DOOR_OPENING_PROHIBITED.code ->
                // backend-side blocklist match, door opening prohibited
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV

            else -> EvtCodeAndSubCode.EXTERNAL
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" date string in the converter's time zone.
     *
     * @throws IllegalArgumentException if the string yields no date
     */
    fun parseEventDate(dateStr: String): Date {
        // A new formatter is made per call because SimpleDateFormat holds parse state and is not
        // thread-safe. Locale.ROOT keeps parsing independent of the JVM locale, and the wall time
        // is read in the converter's timeZone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = this@Domain2ZkOmni.timeZone }
        return format.parse(dateStr) ?: throw IllegalArgumentException("Invalid date format: $dateStr")
    }

    /**
     * Converts a fingerprint BioSampleData to a ZK Omni [TemplateV10ApiUpdate],
     * or null if it is not a fingerprint template or lacks a cred, device PIN,
     * finger slot or data.
     */
    fun toTemplateV10(bioSampleData: BioSampleData): TemplateV10ApiUpdate? {
        val sample = bioSampleData.sample ?: return null
        val cred = sample.cred ?: return null
        // fingerprint only
        if (sample.technology != BioTechnology.FINGERPRINT) return null
        val pin = ZkOmniDriver.deviceSidePinForCred(cred) ?: return null
        val aspect = sample.aspect ?: return null
        // Map z9 finger aspect -> ZK fingerId; null = no valid slot -> skip
        val fingerId = BioAspectMapping.aspectToFingerId(aspect, sample.duress ?: false) ?: return null
        val feature = bioSampleData.bytesBase64 ?: return null
        // v: 0 disabled, 1 valid, 3 duress
        val v = when {
            !sample.enabled -> 0
            sample.duress == true -> 3
            else -> 1
        }
        return TemplateV10ApiUpdate(pin = pin, fingerId = fingerId, v = v, fingerFeature = feature)
    }

    /**
     * Converts a BioSampleData to a ZK Omni [BioPhotoApiUpdate], or null if it
     * is not pushed as a photo.
     *
     * In NEGOTIATED mode face and palm go as photos only if the device
     * negotiates photo delivery; in BIODATA_ONLY mode face and palm are never
     * pushed as photos.
     */
    fun toBioPhoto(
        bioSampleData: BioSampleData,
        devicePhotoSupport: String? = null,
        deviceDataSupport: String? = null
    ): BioPhotoApiUpdate? {
        val sample = bioSampleData.sample ?: return null
        val cred = sample.cred ?: return null
        val pin = ZkOmniDriver.deviceSidePinForCred(cred) ?: return null
        // In NEGOTIATED mode, face (9) and palm (10) go as photos only when the device's photo and
        // data support settle on PHOTO. Other technologies skip this check.
        if (ZkOmniDriver.VL_BIO_PUSH_MODE == ZkOmniDriver.VlBioPushMode.NEGOTIATED) {
            val vlType = when (sample.technology) {
                BioTechnology.FACE -> 9
                BioTechnology.PALM -> 10
                else -> null
            }
            if (vlType != null &&
                HybridBio.delivery(vlType, devicePhotoSupport, deviceDataSupport) != HybridBio.Delivery.PHOTO) {
                return null
            }
        }
        // In BIODATA_ONLY mode face and palm never go as photos, while in BIOPHOTO_ONLY mode they
        // always may. The other photo types ignore the mode.
        if ((sample.technology == BioTechnology.FACE || sample.technology == BioTechnology.PALM) &&
            ZkOmniDriver.VL_BIO_PUSH_MODE == ZkOmniDriver.VlBioPushMode.BIODATA_ONLY) {
            return null
        }
        // The face and palm type codes 9 and 10 equal zkType in toBioData, so the photo and
        // template paths refer to the same device type.
        val zkPhotoType = when (sample.technology) {
            BioTechnology.FACE -> 9
            BioTechnology.PALM -> 10
            BioTechnology.FACE_NEAR_INFRARED -> 2
            BioTechnology.VOICE -> 3
            BioTechnology.IRIS -> 4
            BioTechnology.RETINA -> 5
            BioTechnology.FINGER_VEIN -> 7
            BioTechnology.PALM_PRINT -> 6
            BioTechnology.PALM_VEIN -> 8
            else -> return null
        }
        val contentBase64 = bioSampleData.bytesBase64 ?: return null
        // The size field is the length of the Base64 text, not of the decoded bytes. 4 Base64
        // characters stand for 3 bytes, so a 300-byte image is sent with size 400.
        return BioPhotoApiUpdate(pin, zkPhotoType, 0, sample.num, contentBase64.length, contentBase64)
    }

    /**
     * Converts a ZK Access face or palm template to a ZK Omni
     * [BioDataApiUpdate], or null if it is not pushed as a template.
     *
     * Never pushed in BIOPHOTO_ONLY mode; in NEGOTIATED mode only if the device
     * negotiates template delivery and its versions match the template's.
     */
    fun toBioData(
        bioSampleData: BioSampleData,
        devicePhotoSupport: String? = null,
        deviceDataSupport: String? = null,
        deviceVersions: String? = null
    ): BioDataApiUpdate? {
        // BIOPHOTO_ONLY is checked before anything is read, so no face or palm template is sent in
        // that mode.
        if (ZkOmniDriver.VL_BIO_PUSH_MODE == ZkOmniDriver.VlBioPushMode.BIOPHOTO_ONLY) return null
        val sample = bioSampleData.sample ?: return null
        val cred = sample.cred ?: return null
        val pin = ZkOmniDriver.deviceSidePinForCred(cred) ?: return null
        val zkType = when (sample.format) {
            BioFormat.PALM_ZK_ACCESS -> 10
            BioFormat.FACE_ZK_ACCESS -> 9
            else -> return null
        }
        if (ZkOmniDriver.VL_BIO_PUSH_MODE == ZkOmniDriver.VlBioPushMode.NEGOTIATED) {
            // In NEGOTIATED mode the template goes out only when negotiation picks TEMPLATE. Even
            // then it is sent only if the device reports a matching version for this type.
            if (HybridBio.delivery(zkType, devicePhotoSupport, deviceDataSupport) != HybridBio.Delivery.TEMPLATE) {
                return null
            }
            if (!HybridBio.versionMatches(deviceVersions, zkType, sample.formatVersionMajor,
                    sample.formatVersionMinor)) {
                logger.info("${logPrefix}toBioData: template type=$zkType version " +
                    "${sample.formatVersionMajor}.${sample.formatVersionMinor} " +
                    "does not match device MultiBioVersion=$deviceVersions, not sending")
                return null
            }
        }
        val tmpBase64 = bioSampleData.bytesBase64 ?: return null
        // valid: 0 disabled, 1 valid, 3 duress
        val valid = when {
            !sample.enabled -> 0
            sample.duress == true -> 3
            else -> 1
        }
        // Duress is sent both in valid (3) and as its own 0/1 flag. A disabled duress template has
        // valid 0 and duress 1.
        val duress = if (sample.duress == true) 1 else 0
        return BioDataApiUpdate(pin, 0, sample.num, valid, duress, zkType,
            sample.formatVersionMajor, sample.formatVersionMinor, 0, tmpBase64)
    }

    /**
     * Whether this bio datum is a fingerprint template.
     */
    fun isFingerprintTemplate(bioSampleData: BioSampleData): Boolean =
        bioSampleData.sample?.technology == BioTechnology.FINGERPRINT

    /**
     * Whether this bio datum is a bio photo: face / palm / voice / iris /
     * retina / finger vein.
     */
    fun isBioPhoto(bioSampleData: BioSampleData): Boolean =
        when (bioSampleData.sample?.technology) {
            BioTechnology.FACE, BioTechnology.PALM,
            BioTechnology.VOICE, BioTechnology.IRIS,
            BioTechnology.RETINA, BioTechnology.FINGER_VEIN -> true
            else -> false
        }

    /** Whether this bio datum is a face photo. */
    fun isFacePhoto(bioSampleData: BioSampleData): Boolean =
        bioSampleData.sample?.technology == BioTechnology.FACE

    /**
     * Converts a Sched to a ZK Omni TimeZone.
     *
     * Each weekday and each of the 3 holiday types carries up to 3 time
     * periods; elements are sorted by start time and only the first 3 are used.
     * Holiday elements without HolTypes apply to all 3 holiday types; those with
     * HolTypes go to the slots given by [holTypeSlotMap], and are skipped when
     * no map is provided.
     *
     * @param sched The z9 schedule to convert
     * @param timezoneId The timezone ID
     * @param holTypeSlotMap Resolves each [z9.om.sched.HolType] to its holiday slot (1..3)
     */
    fun toTimeZone(sched: Sched, timezoneId: Int, holTypeSlotMap: HolTypeSlotMap? = null): ZkTimeZone {
        // Fail on what ZK Omni cannot represent
        SchedHardwareSupport.requireBasicWeeklySched(sched)

        // === Bucket elements by day ===
        val elementsByDay = mutableMapOf<SchedDay, MutableList<SchedElement>>()
        // Every SchedDay gets a bucket up front, so the lookups below always find a list.
        SchedDay.entries.forEach { elementsByDay[it] = mutableListOf() }

        // === Bucket holiday elements by holiday slot index (0..2) ===
        val elementsByHolidayIndex = mutableMapOf<Int, MutableList<SchedElement>>()
        for (index in 0..2) elementsByHolidayIndex[index] = mutableListOf()

        for (element in sched.elements) {
            // --- Weekdays ---
            for (day in element.getSchedDays()) {
                elementsByDay[day]?.add(element)
            }
            // --- Holidays ---
            if (element.isHolidays) {
                // An element can land in weekday buckets and in holiday buckets at the same time.
                if (element.holTypes.isNullOrEmpty()) {
                    // No HolTypes: applies to all holiday slots
                    for (index in 0..2) elementsByHolidayIndex[index]?.add(element)
                    continue
                }
                if (holTypeSlotMap != null) {
                    for (holType in element.holTypes) {
                        val holTypeUnid = holType.unid ?: continue
                        val slot = holTypeSlotMap.getSlot(holTypeUnid)
                        if (slot != null) {
                            // Slots are 1..3 and buckets are 0..2, so slot 2 lands in index 1. A
                            // slot outside 1..3 finds no bucket, and the element is left out of it
                            // without a warning.
                            elementsByHolidayIndex[slot - 1]?.add(element)
                            continue
                        }
                        logger.warn("${logPrefix}HolType unid=$holTypeUnid " +
                            "not mapped in HolTypeSlotMap, skipping in TimeZone")
                    }
                    // An element that lists HolTypes never falls back to all three slots, even
                    // when none of its types is mapped.
                    continue
                }
                // Without a map, HolType-specific elements are left out of every holiday slot.
                logger.debug("${logPrefix}HolTypeSlotMap not provided, skipping HolType-specific holiday elements")
            }
        }

        // Sort each bucket by start time
        for (list in elementsByDay.values) {
            // Sorting before take(3) keeps the three earliest periods. An element with no start
            // sorts first in sortBy, so it takes a slot while encoding as 0.
            list.sortBy { it.start }
        }
        for (list in elementsByHolidayIndex.values) {
            list.sortBy { it.start }
        }

        /** Periods for a weekday as (period1, period2, period3), 0 when unused */
        fun getPeriodsForDay(day: SchedDay): Triple<Int, Int, Int> {
            val elements = elementsByDay[day] ?: emptyList()
            // Unused periods are 0. With elements starting at 08:00, 12:00, 13:00 and 17:00, the
            // first three are encoded and the 17:00 element is dropped.
            val periods = elements.take(3).map { encodeTimePeriod(it) }
            return Triple(periods.getOrNull(0) ?: 0, periods.getOrNull(1) ?: 0, periods.getOrNull(2) ?: 0)
        }

        /** Periods for a holiday slot index as (period1, period2, period3), 0 when unused */
        fun getPeriodsForHolidayIndex(index: Int): Triple<Int, Int, Int> {
            val elements = elementsByHolidayIndex[index] ?: emptyList()
            val periods = elements.take(3).map { encodeTimePeriod(it) }
            return Triple(periods.getOrNull(0) ?: 0, periods.getOrNull(1) ?: 0, periods.getOrNull(2) ?: 0)
        }

        val sun = getPeriodsForDay(SchedDay.SUN)
        val mon = getPeriodsForDay(SchedDay.MON)
        val tue = getPeriodsForDay(SchedDay.TUES)
        val wed = getPeriodsForDay(SchedDay.WED)
        val thu = getPeriodsForDay(SchedDay.THUR)
        val fri = getPeriodsForDay(SchedDay.FRI)
        val sat = getPeriodsForDay(SchedDay.SAT)
        val hol1 = getPeriodsForHolidayIndex(0)
        val hol2 = getPeriodsForHolidayIndex(1)
        val hol3 = getPeriodsForHolidayIndex(2)

        // Build TimeZone
        return ZkTimeZone(
            timezoneId,
            sun.first, sun.second, sun.third,
            mon.first, mon.second, mon.third,
            tue.first, tue.second, tue.third,
            wed.first, wed.second, wed.third,
            thu.first, thu.second, thu.third,
            fri.first, fri.second, fri.third,
            sat.first, sat.second, sat.third,
            hol1.first, hol1.second, hol1.third,
            hol2.first, hol2.second, hol2.third,
            hol3.first, hol3.second, hol3.third,
            0, 0
        )
    }

    /**
     * Encodes a SchedElement's time range as a ZK TimePeriod.
     *
     * @param element The SchedElement with start/stop times
     * @return Encoded TimePeriod or 0 if start/stop is missing
     */
    private fun encodeTimePeriod(element: SchedElement): Int {
        val start = element.start ?: return 0
        val stop = element.stop ?: return 0

        // Calendar.getInstance() reads the hour and minute in the JVM default time zone, not in
        // the converter's timeZone. Seconds are dropped.
        val startCal = Calendar.getInstance().apply { time = start }
        val startHour = startCal.get(Calendar.HOUR_OF_DAY)
        val startMin = startCal.get(Calendar.MINUTE)

        // Hour and minute of the stop time as entered
        val stopCal = Calendar.getInstance().apply { time = stop }
        val stopHour = stopCal.get(Calendar.HOUR_OF_DAY)
        val stopMin = stopCal.get(Calendar.MINUTE)

        return ZkTimeZone.encodeTimePeriod(startHour, startMin, stopHour, stopMin)
    }

    /**
     * Converts a Hol (holiday) entity to ZK Omni Holiday record(s).
     *
     * A single Hol record can correspond to multiple ZK Holiday records when:
     * - The Hol spans multiple dates (numDays > 1)
     * - The Hol applies to multiple HolTypes or all HolTypes
     *
     * **Field mapping:**
     * - Hol.date + numDays → Holiday.Date (encoded by [Holiday.encodeDate])
     * - Hol.holTypes / allHolTypes → Holiday.Type (1, 2, or 3)
     * - Hol.repeat → Holiday.Loop (1 when repeating, otherwise 2)
     *
     * @param hol The z9 Hol entity to convert
     * @param holTypeSlotMap Maps holiday type unids to ZK Holiday type IDs (1, 2, 3)
     * @return List of ZK Holiday records (one per date × type combination)
     */
    fun toHolidays(
        hol: Hol,
        holTypeSlotMap: HolTypeSlotMap
    ): List<Holiday> {
        // A Hol without a date is skipped, not failed.
        val date = hol.date ?: throw SkipDomainObjectException("Holiday has no date")

        // Determine applicable holiday types
        val holTypeIds: List<Int> = if (hol.isAllHolTypes) {
            // All holiday types apply
            listOf(1, 2, 3)
        } else {
            // Map selected holTypes to type IDs
            hol.holTypes
                .mapNotNull { holType ->
                    val unid = holType.unid
                    // An unmapped HolType is skipped with a warning. distinct() then removes
                    // repeated slots, so two types mapped to slot 2 give one record per date.
                    if (unid != null) {
                        val typeId = holTypeSlotMap.getSlot(unid)
                        if (typeId != null) {
                            typeId
                        } else {
                            logger.warn("${logPrefix}HolType unid=$unid not mapped in HolTypeSlotMap, skipping")
                            null
                        }
                    } else {
                        null
                    }
                }
                .distinct()
        }

        // isAllHolTypes always gives three slots, so an empty list means no selected type was
        // mapped. In that case the Hol is skipped.
        if (holTypeIds.isEmpty()) {
            // No applicable holiday types
            throw SkipDomainObjectException("Holiday has no applicable holiday types")
        }

        // Determine Loop value: 1 when repeating, otherwise 2
        val loop = if (hol.isRepeat) 1 else 2

        // Generate one Holiday record per date per type
        val holidays = mutableListOf<Holiday>()
        // This calendar is also in the JVM default time zone, so the year, month and day are those
        // of the stored date there.
        val cal = Calendar.getInstance().apply { time = date }

        // numDays of 0 or less yields an empty list. Calendar.add rolls over months and years, so
        // three days from the 30th of a 31-day month give the 30th, the 31st and the 1st of the
        // next month. The record count is numDays times the slot count: 3 days with slots 1 and 3
        // give 6.
        for (dayOffset in 0 until hol.numDays) {
            if (dayOffset > 0) {
                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH) + 1  // Calendar.MONTH is 0-based
            val day = cal.get(Calendar.DAY_OF_MONTH)

            val encodedDate = Holiday.encodeDate(year, month, day)

            // Create one Holiday per type
            for (typeId in holTypeIds) {
                holidays.add(Holiday(
                    date = encodedDate,
                    type = typeId,
                    loop = loop
                ))
            }
        }

        logger.debug("${logPrefix}Converted Hol unid=${hol.unid} to ${holidays.size} ZK Holiday records")
        return holidays
    }

    /**
     * Encodes a java.sql.Date in the ZK Omni Holiday.Date format.
     *
     * @param date The date to encode
     * @return Encoded date as given by [Holiday.encodeDate]
     */
    fun encodeHolidayDate(date: java.sql.Date): Int {
        // This uses the same encoding as toHolidays, with Calendar's 0-based month shifted to
        // 1..12 first.
        val cal = Calendar.getInstance().apply { time = date }
        return Holiday.encodeDate(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    // ==================== Group Mapping (CredHolderType → ZK Group) ====================

    /**
     * Gets the ZK Omni group ID for a CredHolder based on its CredHolderType.
     *
     * 1. If CredHolder has a CredHolderType, look up the group ID in the map
     * 2. If CredHolderType is not assigned a group, use group 0 (no group assignment)
     * 3. If CredHolder has no CredHolderType, use group 0
     *
     * @param credHolder The CredHolder to lookup (may be null)
     * @param credHolderTypeGroupMap Map from CredHolderType unid to ZK Omni group ID
     * @return Group ID or 0 for no group assignment
     */
    private fun getGroupForCredHolder(
        credHolder: CredHolder?,
        credHolderTypeGroupMap: CredHolderTypeGroupMap?
    ): Int {
        // No map provided = no group assignment (default group 0)
        if (credHolderTypeGroupMap == null) {
            // Every missing link, from no map to an unassigned type, falls back to group 0. Group
            // assignment therefore never makes a user unconvertable.
            return 0
        }

        if (credHolder == null) {
            return 0
        }

        val credHolderType = credHolder.credHolderType
        if (credHolderType == null) {
            // CredHolder without CredHolderType is valid, use default group
            return 0
        }

        val credHolderTypeUnid = credHolderType.unid
        if (credHolderTypeUnid == null) {
            return 0
        }

        val groupId = credHolderTypeGroupMap.getGroup(credHolderTypeUnid)
        if (groupId == null) {
            // CredHolderType exists but not assigned to a group, use default
            return 0
        }

        return groupId
    }

    // ========== Multi-Cred Door Access ==========

    /**
     * Converts a MultiCredDoorAccessRestriction to a ZK Omni multi-card record.
     *
     * Each element with a positive credCount contributes credCount entries of
     * its group: group 1 for elements without a type restriction, otherwise the
     * group of its CredHolderType. Elements with neither a type restriction nor
     * a CredHolderType or CredType are ignored.
     *
     * @param restriction The z9 MultiCredDoorAccessRestriction to convert
     * @param doorId The Omni door ID
     * @param index The record index
     * @param credHolderTypeGroupMap Map from CredHolderType unid to group
     * @return MultiMCard record for API sync
     * @throws UnconvertableDomainObjectException for CredType-based elements, unmapped
     *   CredHolderTypes, no applicable elements or more than 5 users
     */
    fun toMultiMCard(
        restriction: MultiCredDoorAccessRestriction,
        doorId: Int,
        index: Int,
        credHolderTypeGroupMap: CredHolderTypeGroupMap
    ): MultiMCard {
        val groups = mutableListOf<Int>()

        for (element in restriction.elements) {
            val credCount = element.credCount
            // An element that asks for zero or fewer creds contributes nothing.
            if (credCount <= 0) continue

            // noTypeRestriction takes precedence over any CredHolderType or CredType on the
            // element.
            val group: Int = if (element.noTypeRestriction == true) {
                logger.warn("${logPrefix}MultiCred noTypeRestriction=true: using group 1 for 'any user'")
                1
            } else {
                val credHolderType = element.credHolderType
                if (credHolderType == null) {
                    // A CredType element throws only when it has no CredHolderType. An element
                    // with neither is ignored.
                    if (element.credType != null) {
                        throw UnconvertableDomainObjectException("CredType-based multi-cred is not supported by ZK Omni")
                    }
                    continue
                }
                val credHolderTypeUnid = credHolderType.unid
                    ?: throw UnconvertableDomainObjectException("CredHolderType has no unid")
                // Unlike getGroupForCredHolder, an unassigned CredHolderType fails the whole
                // restriction here instead of falling back to group 0.
                credHolderTypeGroupMap.getGroup(credHolderTypeUnid)
                    ?: throw UnconvertableDomainObjectException("CredHolderType unid=$credHolderTypeUnid not assigned a group")
            }

            // One entry per required cred
            repeat(credCount) { groups.add(group) }
        }

        // groups holds one entry per required cred. credCount 2 for a type in group 4 plus
        // credCount 1 with no type restriction gives [4, 4, 1]. The limit of 5 counts these
        // entries, not elements.
        if (groups.isEmpty()) {
            throw UnconvertableDomainObjectException("MultiCredDoorAccessRestriction has no applicable elements")
        }
        if (groups.size > 5) {
            throw UnconvertableDomainObjectException("MultiCredDoorAccessRestriction requires ${groups.size} users, ZK Omni maximum is 5")
        }

        logger.info("${logPrefix}toMultiMCard: restriction unid=${restriction.unid} -> groups=$groups")

        return MultiMCard.fromGroups(index, doorId, groups)
    }

    /**
     * Converts a BinaryFormat to a ZK WGFormat record.
     *
     * Delegates the format translation to WiegandFormatTranslator and logs its warnings.
     *
     * @param binaryFormat The z9 BinaryFormat to convert
     * @param formatId The ZK format index
     * @return WGFormat record for device sync
     */
    fun toWGFormat(binaryFormat: BinaryFormat, formatId: Int): WGFormat {
        val result = WiegandFormatTranslator.translate(binaryFormat)

        // Translator warnings are only logged, and the format is still returned for sync.
        if (result.warnings.isNotEmpty()) {
            result.warnings.forEach { warning ->
                logger.warn("${logPrefix}toWGFormat: $warning")
            }
        }

        logger.info("${logPrefix}toWGFormat: ${binaryFormat.name} (${result.bitLength} bits) " +
            "-> formatId=$formatId, cardFormat=${result.cardFormat}")

        return WGFormat(
            formatId = formatId,
            format = result.cardFormat,
            name = binaryFormat.name
        )
    }

    companion object {
        private const val serialVersionUID = 1L

        /** Whether an RtLog cardNo denotes a card: not blank and not "0". */
        fun rtLogHasCardNo(cardNo: String?) = cardNo != null && cardNo.isNotBlank() && cardNo.trim() != "0"

        /**
         * Formats a timezone offset from milliseconds to a string in format "+0200" or "-0500".
         * 
         * @param standardOffsetMillis The offset in milliseconds
         * @return Formatted offset string (e.g., "+0200")
         */
        fun formatTimeZoneOffset(standardOffsetMillis: Int): String {
            // Integer division truncates toward zero, so the sign stays on the hour part and the
            // minutes are taken as an absolute value. For example 7200000 ms gives 120 minutes and
            // "+0200", and -19800000 ms gives -330 minutes, hours -5 and minutes 30, which is
            // "-0530". Seconds below a whole minute are dropped.
            val totalMinutes = standardOffsetMillis / 60000
            val hours = totalMinutes / 60
            val minutes = Math.abs(totalMinutes % 60)
            return String.format("%+03d%02d", hours, minutes)
        }
    }
}
