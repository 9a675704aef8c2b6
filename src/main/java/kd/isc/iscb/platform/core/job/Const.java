/*
 * A package-private interface with no members that declares nothing for the job package.
 */
package kd.isc.iscb.platform.core.job;

interface Const {
}
