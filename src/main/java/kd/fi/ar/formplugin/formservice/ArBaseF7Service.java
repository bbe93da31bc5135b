/*
 * Empty base class that GLTEditService extends; it declares no members.
 */
package kd.fi.ar.formplugin.formservice;

public class ArBaseF7Service {
}
