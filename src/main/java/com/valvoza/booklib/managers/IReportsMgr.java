package com.valvoza.booklib.managers;

/**
 * Like every IService, this must also accept timer callbacks.
 */
public interface IReportsMgr extends IService {

  /**
   * This function will send an updated report to the reports server.
   */
  public void sendDataToServer();
}
