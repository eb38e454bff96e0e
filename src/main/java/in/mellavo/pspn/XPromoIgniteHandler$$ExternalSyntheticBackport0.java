/*
 * An empty final class with no fields, methods or behavior.
 */
package in.mellavo.pspn;

public final /* synthetic */ class XPromoIgniteHandler$$ExternalSyntheticBackport0 {
}
