// Stand-in for the platform's kd.bos.base.BaseShowParameter: a base-data form to open, with the id of the object it shows.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {}
