/*
 * Declares a member-less abstract class that only subclasses can turn into instances.
 */
package app.core;

public abstract class AbstractModelP {
}
