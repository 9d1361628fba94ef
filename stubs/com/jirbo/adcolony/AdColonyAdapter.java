// Stand-in for the legacy AdColony adapter class (com.jirbo.adcolony.AdColonyAdapter): the key
// under which AdColony's request extras are passed.
package com.jirbo.adcolony;

public final class AdColonyAdapter {
}
