// Stand-in for the z9 platform's property names; the platform itself is not part of this project.
package z9.om

object ObjPropertyAuto {
    class Property(val propertyName: String)

    object Cred {
        val cardPin = Property("cardPin")
    }

    object CardPin {
        val credNum = Property("credNum")
    }
}
