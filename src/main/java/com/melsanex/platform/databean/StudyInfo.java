/*
 * Holds the three strings that identify and name a study, fixed at construction; nothing here
 * checks them for null or emptiness.
 */
package com.melsanex.platform.databean;

/** Describes a study: its vendor, its id among the vendor's studies, and its name. */
public class StudyInfo
{
  private final String vendor;
  private final String id;
  private final String name;

  public StudyInfo(String vendor, String id, String name)
  {
    this.vendor = vendor;
    this.id = id;
    this.name = name;
  }

  public String getVendor() { return vendor; }
  public String getId() { return id; }
  public String getName() { return name; }
}
