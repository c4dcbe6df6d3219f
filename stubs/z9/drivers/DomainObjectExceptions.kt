// Stand-in for the z9 platform's driver exceptions; the platform itself is not part of this project.
package z9.drivers

/** The domain object is not meant for the device and is left out. */
class SkipDomainObjectException(message: String) : Exception(message)

/** The domain object cannot be expressed on the device. */
class UnconvertableDomainObjectException(message: String) : Exception(message)
