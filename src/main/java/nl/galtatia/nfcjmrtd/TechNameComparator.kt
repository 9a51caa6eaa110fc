/*
 * Orders tech names by natural string order, placing nulls first.
 */
package nl.galtatia.nfcjmrtd

class TechNameComparator : Comparator<String?> {
   override fun compare(o1: String?, o2: String?): Int {
      return compareValues(o1, o2)
   }
}
