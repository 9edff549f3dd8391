/*
 * Gives callers one static entry point per initial-data import, eight pairs in all, each pair tied
 * to one importer class. The isFinished method of a pair returns that importer's check for
 * existing rows. The doImport method of a pair forwards the servlet request to the importer's
 * import method. The class keeps no state of its own, and nothing here checks isFinished before
 * doImport or runs one import after another, so any such sequencing is up to the caller.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.product.ExcelImporter;
import com.lf.lfbase.product.StockInitImport;
import com.lf.lfbase.product.PurchasePayableImport;
import com.lf.lfbase.product.WarehouseImport;
import com.lf.lfbase.product.SalesReceivableImport;
import com.lf.lfbase.product.ProductTemplateImporter;
import com.lf.lfbase.product.CustomerExcelImport;
import com.lf.lfbase.product.SupplierImporter;

import javax.servlet.http.HttpServletRequest;

public class InitImportExcelService {
    //商品初始
    public static boolean InitImportExcel_Ch_isFinished() throws Exception{
          // Returns the importer's answer as is; an exception from the check reaches the caller
          // unchanged, so a failed check is distinct from a false result.
          return ProductTemplateImporter.hasChdaRows();
        }
        
        /** 
         * 商品初始
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_Ch_doImport(HttpServletRequest request) throws Exception {
		// Passes the request through without reading it, leaving the importer to take whatever the
		// import needs from it; since nothing is returned, failures surface only as exceptions.
		ProductTemplateImporter.importProductTemplate(request);
        }
        
        //库存初始
        public static boolean InitImportExcel_Chqc_isFinished() throws Exception{
            return StockInitImport.hasStockInitRows();
        }
        
        /** 
         * 库存初始
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_Chqc_doImport(HttpServletRequest request) throws Exception {
		StockInitImport.importStockInit(request);
        }
        
        //仓库
        public static boolean InitImportExcel_ck_isFinished() throws Exception{
            return WarehouseImport.hasWarehouseRecords();
        }
        
        /** 
         * 仓库
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_ck_doImport(HttpServletRequest request) throws Exception {
          WarehouseImport.importWarehouses(request);
        }
        //供应商
        public static boolean InitImportExcel_gys_isFinished() throws Exception{
            return SupplierImporter.hasSupplierData();
        }
        
        /** 
         * 供应商
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_gys_doImport(HttpServletRequest request) throws Exception {
		SupplierImporter.importSuppliers(request);
        }
        //顾客
        public static boolean InitImportExcel_kh_isFinished() throws Exception{
            return CustomerExcelImport.hasCustomers();
        }
        
        /** 
         * 顾客
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_kh_doImport(HttpServletRequest request) throws Exception {
		 CustomerExcelImport.importCustomers(request);
        }
        //组织
        public static boolean InitImportExcel_Organize_isFinished() throws Exception{
            // The Organize pair is backed by ExcelImporter, whose check is hasDepartments rather
            // than a method named after the pair.
            return ExcelImporter.hasDepartments();
        }
        
        /** 
         * 组织
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_Organize_doImport(HttpServletRequest request) throws Exception {
		 ExcelImporter.importExcel(request);
        }
        
        //应收
        public static boolean InitImportExcel_sfys_isFinished() throws Exception{
            return SalesReceivableImport.hasReceivables();
        }
        
        /** 
         * 应收
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_sfys_doImport(HttpServletRequest request) throws Exception {
		 // Unlike most other doImport methods, this one calls the importer's generic importExcel
		 // method, as the Organize pair does.
		 SalesReceivableImport.importExcel(request);
        }
        
        //应付
        public static boolean InitImportExcel_sfyf_isFinished() throws Exception{
            return PurchasePayableImport.hasPurchasePayableRecords();
        }
        
        /** 
         * 应付
         * @param request request对象 
         * @throws Exception 
         */
        public static void InitImportExcel_sfyf_doImport(HttpServletRequest request) throws Exception {
		 PurchasePayableImport.importPurchasePayables(request);
        }
}
