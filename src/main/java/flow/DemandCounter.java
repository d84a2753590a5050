/*
 * Demand subscriber that keeps a requested count in an AtomicLong.
 */
package flow;

import java.util.concurrent.atomic.AtomicLong;

public class DemandCounter extends DemandSubscriber {
  public final AtomicLong requested = new AtomicLong();

}
