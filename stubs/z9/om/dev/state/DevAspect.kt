// Stand-in for the z9 platform's device aspects; the platform itself is not part of this project.
package z9.om.dev.state

enum class DevAspect { SECONDARY_TAMPER, TERTIARY_TAMPER }
