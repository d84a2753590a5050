// Base of the bundled flow library's flow.DemandCounter (not served); the counter holds the demand itself.
package flow;

public abstract class DemandSubscriber {
}
