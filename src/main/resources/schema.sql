-- Schema of the lfbase database: every table, view and column the code uses, in the column order its
-- select * readers index, plus the rows a fresh install needs. Plain SQL for SQL Server (run with sqlcmd:
-- batches end at GO) and for the H2 stand-in in stubs/ (which runs it on a new database).
-- Dates are stored as 'yyyy-MM-dd[ HH:mm:ss]' strings, flags as '0'/'1' strings; varchar columns default to ''.
-- No row for xt_option_code id '000777': that row is the trial clock of ListModel.refreshOptionCache.

create table xt_tables (
  id varchar(200) default '',
  table_name varchar(200) default '',
  display_name varchar(200) default '',
  enabled_control varchar(10) default '',
  shbz varchar(10) default '',
  jzbz varchar(10) default '',
  jlbz varchar(10) default '',
  zdbz varchar(10) default '',
  autokeyword varchar(10) default '',
  jiezbz varchar(10) default '',
  qykz varchar(10) default '',
  name_col varchar(500) default '',
  date_col varchar(500) default '',
  log_cols varchar(500) default '',
  ywybz varchar(10) default '',
  ywbm_col_title varchar(200) default '',
  ywy_col_title varchar(200) default '',
  czbz varchar(10) default '',
  cpfzhs varchar(10) default '',
  hzbz varchar(10) default '',
  gbbz varchar(10) default '',
  hongzibz varchar(10) default '',
  zycols varchar(500) default '',
  type varchar(10) default '',
  description varchar(2000) default ''
);
create table xt_tables_define (
  id varchar(200) default '',
  table_name varchar(200) default '',
  row_index int default 0,
  colume_name varchar(200) default '',
  display_name varchar(200) default '',
  colume_type varchar(10) default '',
  default_value varchar(500) default '',
  is_required varchar(10) default '',
  is_unique varchar(10) default '',
  is_index varchar(10) default '',
  is_primary varchar(10) default '',
  is_readonly varchar(10) default '',
  is_hidden varchar(10) default '',
  item_no_source_id varchar(200) default '',
  item_option_source_id varchar(200) default '',
  is_qx_bm varchar(10) default '',
  is_qx_ry varchar(10) default '',
  is_add varchar(10) default '',
  is_update varchar(10) default '',
  is_detail varchar(10) default '',
  is_list varchar(10) default '',
  is_list_keyword_item varchar(10) default '',
  is_list_filter varchar(10) default '',
  is_list_order varchar(10) default '',
  list_order_type varchar(10) default '',
  enabled varchar(10) default '1',
  xtdefaultdefine varchar(10) default '',
  finaldefine varchar(10) default '',
  multicolumn_unique varchar(500) default '',
  bdxmlx varchar(10) default '',
  datedemo varchar(200) default '',
  autokeyword varchar(10) default '',
  is_required_sum varchar(10) default '',
  upload_main_col_name varchar(200) default '',
  upload_main_col_title varchar(200) default '',
  upload_main_col_type varchar(200) default '',
  decimal_num varchar(10) default '0',
  item_option_source_name varchar(200) default '',
  is_pyzj varchar(10) default '',
  is_total_line varchar(10) default '',
  col_line int default 0,
  sf_tjssfz varchar(10) default ''
);
create table xt_tables_define_sys (
  id varchar(200) default '',
  sys_item_type varchar(200) default '',
  row_index int default 0,
  colume_name varchar(200) default '',
  display_name varchar(200) default '',
  colume_type varchar(10) default '',
  default_value varchar(500) default '',
  is_required varchar(10) default '',
  is_unique varchar(10) default '',
  is_index varchar(10) default '',
  is_primary varchar(10) default '',
  is_readonly varchar(10) default '',
  is_hidden varchar(10) default '',
  item_no_source_id varchar(200) default '',
  item_option_source_id varchar(200) default '',
  is_qx_bm varchar(10) default '',
  is_qx_ry varchar(10) default '',
  is_add varchar(10) default '',
  is_update varchar(10) default '',
  is_detail varchar(10) default '',
  is_list varchar(10) default '',
  is_list_keyword_item varchar(10) default '',
  is_list_filter varchar(10) default '',
  is_list_order varchar(10) default '',
  list_order_type varchar(10) default '',
  enabled varchar(10) default '1',
  xtdefaultdefine varchar(10) default '',
  finaldefine varchar(10) default '',
  multicolumn_unique varchar(500) default '',
  bdxmlx varchar(10) default '',
  datedemo varchar(200) default '',
  autokeyword varchar(10) default '',
  is_required_sum varchar(10) default '',
  upload_main_col_name varchar(200) default '',
  upload_main_col_title varchar(200) default '',
  upload_main_col_type varchar(200) default '',
  decimal_num int default 0,
  item_option_source_name varchar(200) default '',
  is_pyzj varchar(10) default '',
  is_total_line varchar(10) default '',
  col_line int default 0
);
create table xt_table_relation (
  id varchar(200) default '',
  main_table_name varchar(200) default '',
  main_col_name varchar(200) default '',
  sub_table_name varchar(200) default '',
  sub_table_col_name varchar(200) default '',
  main_name_col_name varchar(200) default '',
  main_delete_control varchar(10) default '',
  main_items varchar(2000) default '',
  sub_items varchar(2000) default '',
  autokeyword varchar(500) default ''
);
create table xt_table_other_relation (
  id varchar(200) default '',
  owner_table varchar(200) default '',
  column_name varchar(200) default '',
  target_tables varchar(2000) default '',
  modul_id varchar(200) default '',
  title varchar(200) default '',
  column_names varchar(2000) default '',
  option_source_id varchar(200) default ''
);
create table xt_dynamic_table (
  table_name varchar(200) default '',
  template varchar(4000) default '',
  filter_title varchar(200) default '',
  filter_name varchar(200) default '',
  filter_type varchar(200) default '',
  item_date_format varchar(200) default '',
  default_value1 varchar(200) default '',
  default_value2 varchar(200) default ''
);
create table xt_business_special_db_script (
  id varchar(200) default '',
  name varchar(200) default '',
  title varchar(200) default '',
  sj varchar(20) default '',
  del_script text default '',
  create_script text default '',
  row_index int default 0,
  table_names varchar(2000) default '',
  sfbxzx_on_creat varchar(10) default ''
);
create table xt_triger_copy (
  id varchar(200) default '',
  source_table varchar(200) default '',
  target_table varchar(200) default ''
);
create table xt_sys_name_reg (
  id varchar(200) default '',
  name_title varchar(200) default ''
);
create table xt_table_use_limit (
  id varchar(200) default '',
  limit_qxz_ids varchar(2000) default '',
  modul_id varchar(200) default '',
  period varchar(20) default '',
  free_qxz_ids varchar(2000) default ''
);
create table xt_bills (
  id varchar(200) default '',
  bill_name varchar(200) default '',
  bill_type varchar(10) default '',
  bill_template text default '',
  qx_bm_cols varchar(500) default '',
  qx_ry_cols varchar(500) default '',
  other_property varchar(2000) default '',
  xtbz varchar(10) default '0'
);
create table xt_bills_after_adjust (
  id varchar(200) default '',
  bill_template text default ''
);
create table xt_bill_area (
  id varchar(200) default '',
  bill_id varchar(200) default '',
  area_id varchar(200) default '',
  area_name varchar(200) default '',
  area_type varchar(10) default '',
  table_name varchar(200) default '',
  pk_table_col_name varchar(200) default '',
  fk_table_col_name varchar(200) default '',
  other_property varchar(2000) default '',
  zj_table_col_names varchar(2000) default '',
  order_by varchar(500) default ''
);
create table xt_bill_area_item (
  id varchar(200) default '',
  row_index int default 0,
  table_col_name varchar(200) default '',
  area_id varchar(200) default '',
  item_name varchar(200) default '',
  item_title varchar(200) default '',
  item_type varchar(10) default '',
  other_property varchar(2000) default '',
  is_hidden varchar(10) default '',
  is_readonly varchar(10) default '',
  is_required varchar(10) default '',
  is_required_sum varchar(10) default '',
  item_date_format varchar(200) default '',
  item_no_source_id varchar(200) default '',
  item_option_source_id varchar(200) default '',
  item_popup_source_id varchar(200) default '',
  item_popup_value_item_ids varchar(2000) default '',
  item_popup_value_indexs varchar(2000) default '',
  count_related_item_id varchar(2000) default '',
  count_template varchar(2000) default '',
  default_value varchar(500) default '',
  is_unique varchar(10) default '',
  multicolumn_unique varchar(500) default '',
  item_no_refer_option_col varchar(200) default '',
  item_no_refer_bm_col varchar(200) default '',
  params varchar(2000) default '',
  upload_main_col_name varchar(200) default '',
  upload_main_col_title varchar(200) default '',
  upload_main_col_type varchar(200) default '',
  item_popup_ctrl_chk_item_name varchar(200) default '',
  item_popup_ctrl_chk_disp_item_name varchar(200) default '',
  change_target_name varchar(200) default '',
  change_param1 varchar(200) default '',
  change_param2 varchar(200) default '',
  item_popup_input_type varchar(10) default '',
  decimal_num int default 0,
  item_level_source_id varchar(200) default '',
  is_total_line varchar(10) default '',
  col_line int default 0,
  sf_yx_option_zjje varchar(10) default ''
);
create table xt_bill_area_item_popctrl (
  id varchar(200) default '',
  bill_area_item_id varchar(200) default '',
  pop_ctrl__from_area_type varchar(10) default '',
  pop_ctrl_tb_col_name_from_area_item varchar(200) default '',
  pop_ctrl_tb_col_name varchar(200) default ''
);
create table xt_bill_modul_define (
  id varchar(200) default '',
  bill_id varchar(200) default '',
  type varchar(10) default '',
  modul_id varchar(200) default '',
  modul_display_name varchar(200) default '',
  is_pop_up varchar(10) default '',
  link_type varchar(10) default '',
  link_place varchar(10) default '',
  row_index int default 0,
  id_table_col_name varchar(200) default '',
  modulid_table_col_name varchar(200) default '',
  is_depand varchar(10) default '1'
);
create table xt_bill_copy (
  id varchar(200) default '',
  bill_name varchar(200) default '',
  source_list_id varchar(200) default '',
  source_table varchar(200) default '',
  target_table varchar(200) default '',
  source_cols varchar(4000) default '',
  target_cols varchar(4000) default '',
  source_sub_table varchar(200) default '',
  target_sub_table varchar(200) default '',
  source_sub_cols varchar(4000) default '',
  target_sub_cols varchar(4000) default '',
  target_bill_id varchar(200) default '',
  source_list_filter varchar(2000) default '',
  source_list_link_name varchar(200) default '',
  autokeyword varchar(500) default '',
  xtbz varchar(10) default ''
);
create table xt_bill_lists (
  id varchar(200) default '',
  name varchar(200) default '',
  modul_id varchar(200) default ''
);
create table xt_bill_lists_items (
  id varchar(200) default '',
  bill_lists_id varchar(200) default '',
  modul_id varchar(200) default '',
  col_names varchar(2000) default ''
);
create table xt_batch_bill (
  id varchar(200) default '',
  bill_name varchar(200) default '',
  list_id varchar(200) default '',
  title varchar(200) default '',
  batch_sql_template varchar(4000) default '',
  list_filter varchar(2000) default '',
  table_name varchar(200) default '',
  type varchar(10) default ''
);
create table xt_ywzd_template (
  id varchar(200) default '',
  title varchar(200) default '',
  ywb_name varchar(200) default '',
  djh_col_name varchar(200) default '',
  rq_col_name varchar(200) default '',
  filter varchar(2000) default '',
  source_cols varchar(2000) default '',
  target_cols varchar(2000) default '',
  autokeyword varchar(500) default ''
);
create table xt_ywzd_template_sub (
  id varchar(200) default '',
  fid varchar(200) default '',
  source_cols varchar(2000) default '',
  target_cols varchar(2000) default '',
  autokeyword varchar(500) default ''
);
create table xt_bill_no (
  id varchar(200) default '',
  bh_name varchar(200) default '',
  qz varchar(20) default '',
  rqgs varchar(20) default '',
  lshws int default 0,
  lsh int default 0,
  start_date varchar(20) default '',
  autokeyword varchar(500) default ''
);
create table xt_sequence (
  tablename varchar(200) default '',
  shortname varchar(200) default '',
  lsh int default 0
);
create table xt_file_index (
  id varchar(200) default '',
  file_title varchar(500) default '',
  status varchar(10) default '',
  jsrq varchar(10) default ''
);
create table xt_list (
  id varchar(200) default '',
  list_title varchar(200) default '',
  table_names varchar(2000) default '',
  default_filter varchar(2000) default '',
  other_property varchar(2000) default '',
  qx_bm_cols varchar(500) default '',
  qx_ry_cols varchar(500) default '',
  enabled_control varchar(10) default '',
  displayrowsPerPage int default 20,
  printrowsPerPage int default 20,
  default_items varchar(2000) default '',
  ifdisplayadvanceselect varchar(10) default '',
  xtbz varchar(10) default '0'
);
create table xt_list_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  row_index int default 0,
  item_type varchar(10) default '',
  table_name varchar(200) default '',
  table_col_name varchar(200) default '',
  item_title varchar(200) default '',
  function_name varchar(500) default '',
  is_primary_key varchar(10) default '',
  is_hidden varchar(10) default '',
  is_nowrap varchar(10) default '',
  item_width varchar(20) default '',
  other_property varchar(2000) default '',
  item_data_type varchar(10) default '',
  item_option_id varchar(200) default '',
  is_required_sum varchar(10) default '',
  decimal_num int default 0
);
create table xt_list_keyword_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  table_name varchar(200) default '',
  table_col_name varchar(200) default ''
);
create table xt_list_order_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  row_index int default 0,
  table_name varchar(200) default '',
  table_col_name varchar(200) default '',
  orderby_type varchar(10) default ''
);
create table xt_list_filter_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  row_index int default 0,
  item_name varchar(200) default '',
  table_name varchar(200) default '',
  table_col_name varchar(200) default '',
  item_title varchar(200) default '',
  item_date_format varchar(200) default '',
  item_option_id varchar(200) default '',
  item_popup_id varchar(200) default '',
  item_popup_item_name varchar(200) default '',
  item_popup_value_index varchar(200) default '',
  default_filter varchar(2000) default '',
  item_type varchar(10) default ''
);
create table xt_list_filter_template (
  id varchar(200) default '',
  list_id varchar(200) default '',
  type varchar(10) default ''
);
create table xt_list_filter_template_sub (
  id varchar(200) default '',
  template_id varchar(200) default '',
  xt_list_filter_item_id varchar(200) default '',
  type varchar(10) default '',
  row_index int default 0
);
create table xt_list_filter_scheme (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  type varchar(10) default '',
  template_id varchar(200) default '',
  default_value varchar(4000) default '',
  title varchar(200) default '',
  is_share varchar(10) default '',
  display_place varchar(10) default '',
  row_index int default 0,
  is_sys_default varchar(10) default ''
);
create table xt_list_filter_scheme_user_face (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  xt_list_filter_scheme_id varchar(200) default '',
  display_place varchar(10) default '',
  is_hidden varchar(10) default '',
  row_index int default 0
);
create table xt_list_user_later_scheme (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  template_id varchar(200) default '',
  default_value varchar(4000) default '',
  modul_id varchar(200) default ''
);
create table xt_list_user_order_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  order_col_name varchar(500) default '',
  order_type varchar(10) default ''
);
create table xt_list_user_select_item (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  select_col_names varchar(4000) default ''
);
create table xt_list_user_filter_value (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  filter_value varchar(4000) default ''
);
create table xt_list_hot_link (
  id varchar(200) default '',
  list_id varchar(200) default '',
  yh_id varchar(200) default '',
  title varchar(200) default '',
  link varchar(2000) default ''
);
create table xt_list_out_filter (
  id varchar(200) default '',
  filter_value varchar(4000) default '',
  filter_title varchar(500) default '',
  create_date varchar(20) default ''
);
create table xt_sql_bak (
  id varchar(200) default '',
  sqlbak text default '',
  pageStart varchar(20) default '',
  jlrq varchar(20) default ''
);
create table xt_option_group (
  id varchar(200) default '',
  group_name varchar(200) default '',
  template varchar(2000) default '',
  sdzd varchar(500) default ''
);
create table xt_option_source (
  id varchar(200) default '',
  option_name varchar(200) default '',
  table_name varchar(200) default '',
  value_col_name varchar(200) default '',
  titile_col_name varchar(200) default '',
  order_col_name varchar(200) default '',
  filter varchar(2000) default '',
  option_type varchar(10) default '',
  xtbz varchar(10) default '0',
  template varchar(2000) default '',
  sdzd varchar(500) default '',
  ifautoupload varchar(10) default '',
  if_must_end_node varchar(10) default '',
  autokeyword varchar(500) default ''
);
create table xt_option_code (
  id varchar(200) default '',
  group_name varchar(200) default '',
  code_value varchar(200) default '',
  code_title varchar(500) default '',
  code_order varchar(200) default '',
  alter_value varchar(500) default '',
  ischild varchar(10) default '',
  enabled varchar(10) default '1',
  autokeyword varchar(500) default ''
);
create table xt_inneroption_code (
  id varchar(200) default '',
  group_name varchar(200) default '',
  code_value varchar(200) default '',
  code_title varchar(500) default '',
  code_order varchar(200) default '',
  ischild varchar(10) default '',
  enabled varchar(10) default '1'
);
create table xt_popups (
  id varchar(200) default '',
  popup_title varchar(200) default '',
  title_cols varchar(2000) default '',
  table_name varchar(2000) default '',
  category_option_id varchar(200) default '',
  category_col varchar(200) default '',
  value_cols varchar(2000) default '',
  display_cols varchar(2000) default '',
  filter varchar(2000) default '',
  tip varchar(500) default '',
  link_template varchar(2000) default '',
  order_by varchar(500) default '',
  order_col varchar(200) default '',
  window_features varchar(500) default '',
  page_size varchar(10) default ''
);
create table xt_popups_dynamic_filter (
  id varchar(200) default '',
  popup_id varchar(200) default '',
  col_name varchar(200) default '',
  operator varchar(20) default '',
  always_apply varchar(10) default ''
);
create table xt_popups_cz_transfer (
  popup_id varchar(200) default '',
  czbm varchar(200) default '',
  new_table_sql varchar(4000) default ''
);
create table xt_modul (
  id varchar(200) default '',
  modul_name varchar(200) default '',
  pages varchar(500) default '',
  script_function varchar(500) default '',
  link_addr varchar(2000) default '',
  pk_index varchar(20) default '',
  filter varchar(2000) default '',
  display_bill_id varchar(200) default '',
  display_bill_type varchar(10) default '',
  modul_type varchar(200) default '',
  next_modul_id varchar(200) default '',
  xtbz varchar(10) default '0',
  table_name varchar(200) default '',
  xtqykz varchar(10) default ''
);
create table xt_modul_type (
  id varchar(200) default '',
  name varchar(200) default '',
  sfksq varchar(10) default '',
  sfkgcd varchar(10) default '',
  link_small_icon varchar(500) default '',
  link_big_icon varchar(500) default '',
  code_order varchar(200) default ''
);
create table xt_menu_tree (
  id varchar(30) default '',
  name varchar(200) default '',
  modul_id varchar(500) default ''
);
create table xt_qxz (
  id varchar(200) default '',
  name varchar(200) default '',
  enabled varchar(10) default '1'
);
create table xt_qxz_qx (
  id varchar(200) default '',
  qxz_id varchar(200) default '',
  modul_id varchar(200) default '',
  data_qx varchar(10) default '',
  data_tdbmsqx varchar(2000) default '',
  data_tdbmqxlx varchar(10) default ''
);
create table xt_qxz_qx_items (
  id varchar(200) default '',
  forbid_items varchar(4000) default ''
);
create table xt_yh (
  id varchar(200) default '',
  zhanghao varchar(200) default '',
  name varchar(200) default '',
  bm_id varchar(200) default '',
  enabled varchar(10) default '1',
  password varchar(200) default '',
  ip varchar(50) default '',
  lastlogintime varchar(20) default '',
  sj varchar(50) default '',
  email varchar(200) default '',
  autokeyword varchar(500) default ''
);
create table xt_yh_qxz (
  id varchar(200) default '',
  yh_id varchar(200) default '',
  qxz_id varchar(200) default ''
);
create table xt_bm (
  id varchar(200) default '',
  name varchar(200) default '',
  short_name varchar(200) default '',
  bm_dh varchar(50) default '',
  c1 varchar(200) default '',
  enabled varchar(10) default '1',
  code_order varchar(200) default '',
  autokeyword varchar(500) default ''
);
create table xt_bm_qx (
  id varchar(200) default '',
  bm_id varchar(200) default '',
  qxz_id varchar(200) default ''
);
create table xt_preference (
  id varchar(200) default '',
  name varchar(200) default '',
  discription varchar(500) default '',
  value varchar(2000) default '',
  xtbz varchar(10) default ''
);
create table xt_xtxx (
  yxq varchar(20) default '',
  firstrun varchar(20) default ''
);
create table xt_backup (
  id varchar(200) default '',
  backuppath varchar(500) default '',
  backuptype varchar(20) default '',
  backuptime varchar(20) default ''
);
create table xt_log (
  id varchar(200) default '',
  uid varchar(200) default '',
  opt varchar(200) default '',
  datetime varchar(20) default '',
  ip varchar(50) default '',
  ywb varchar(200) default '',
  yw_id varchar(200) default '',
  identifier varchar(200) default '',
  content varchar(4000) default ''
);
create table xt_gs_da (
  id varchar(200) default '',
  gsjc varchar(200) default '',
  gsqc varchar(500) default '',
  gsdz varchar(500) default '',
  yzbm varchar(20) default '',
  lxdh varchar(50) default '',
  gscz varchar(50) default '',
  gswz varchar(200) default '',
  email varchar(200) default ''
);
create table xt_count (
  id varchar(200) default '',
  count_name varchar(200) default '',
  count_title varchar(200) default '',
  list_id varchar(200) default '',
  qx_bm_cols varchar(500) default '',
  qx_ry_cols varchar(500) default '',
  default_target_ids varchar(2000) default '',
  default_head_group varchar(500) default '',
  default_left_groups varchar(2000) default '',
  ifdefine varchar(10) default '',
  limit_target varchar(200) default '',
  compare_target varchar(200) default ''
);
create table xt_count_group (
  id varchar(200) default '',
  count_id varchar(200) default '',
  group_title varchar(200) default '',
  table_name varchar(200) default '',
  table_col_name varchar(500) default '',
  option_id varchar(200) default '',
  scale_define varchar(2000) default ''
);
create table xt_count_target (
  id varchar(200) default '',
  count_id varchar(200) default '',
  target_name varchar(500) default '',
  title varchar(200) default '',
  value_type varchar(50) default '',
  count_type varchar(500) default '',
  filter varchar(2000) default '',
  count_function varchar(20) default ''
);
create table xt_count_target_operate (
  id varchar(200) default '',
  count_id varchar(200) default '',
  title varchar(200) default '',
  value_type varchar(10) default '',
  first_target_id varchar(200) default '',
  second_target_id varchar(200) default '',
  operate varchar(10) default ''
);
create table xt_count_user (
  id varchar(200) default '',
  count_id varchar(200) default '',
  yh_id varchar(200) default '',
  target_ids varchar(2000) default '',
  head_group varchar(500) default '',
  left_groups varchar(2000) default '',
  scale_defines varchar(2000) default '',
  limit_target varchar(200) default '',
  compare_target varchar(200) default '',
  userCutValue varchar(200) default '',
  userCutLen varchar(200) default '',
  drillCol varchar(200) default ''
);
create table xt_warn_define (
  id varchar(200) default '',
  table_name varchar(200) default '',
  list_id varchar(200) default '',
  warn_title varchar(200) default '',
  warn_level varchar(10) default '',
  image varchar(500) default '',
  backgroud_color varchar(50) default '',
  word_color varchar(50) default '',
  link_color varchar(50) default '',
  scheme_id varchar(200) default '',
  sf_qryj varchar(10) default '',
  sf_tx varchar(10) default '',
  txcs varchar(10) default '',
  sf_dx varchar(10) default '',
  dxcs varchar(10) default '',
  sf_youjian varchar(10) default '',
  yjcs varchar(10) default '',
  xtkcythxx varchar(2000) default '',
  tx_template varchar(4000) default '',
  dx_template varchar(4000) default '',
  yj_title_template varchar(2000) default '',
  yj_template varchar(4000) default '',
  receive_qxz varchar(2000) default '',
  sfkhgys varchar(10) default '',
  sf_xzzx varchar(10) default '',
  sf_sczx varchar(10) default '',
  xgrxnrzx varchar(2000) default '',
  xtdszx varchar(10) default '',
  yjzxjg varchar(20) default '',
  sczxsj varchar(20) default '',
  receive_special_person_col varchar(500) default '',
  enabled varchar(10) default '1'
);
create table xt_warn_level_define (
  code varchar(200) default '',
  name varchar(200) default '',
  image varchar(500) default '',
  backgroud_color varchar(50) default '',
  word_color varchar(50) default '',
  link_color varchar(50) default ''
);
create table xt_warn_result (
  id varchar(200) default '',
  table_name varchar(200) default '',
  warn_title varchar(200) default '',
  warn_level varchar(10) default '',
  yjrq varchar(20) default '',
  yjsj varchar(20) default '',
  tx_template varchar(4000) default '',
  dx_template varchar(4000) default '',
  yj_title_template varchar(2000) default '',
  yj_template varchar(4000) default '',
  type varchar(10) default '',
  bmids varchar(4000) default '',
  ryids varchar(4000) default '',
  kh_id varchar(200) default '',
  gys_id varchar(200) default '',
  yw_id varchar(200) default '',
  yj_id varchar(200) default '',
  ywbm_mc varchar(200) default '',
  ywy_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default ''
);
create table xt_dbsx (
  id varchar(200) default '',
  table_name varchar(200) default '',
  display_name varchar(200) default '',
  filter varchar(4000) default '',
  name varchar(200) default '',
  list_id varchar(200) default '',
  modul_id varchar(200) default '',
  linkstr varchar(2000) default ''
);
create table xt_wait_email (
  id varchar(200) default '',
  email varchar(500) default '',
  bt varchar(500) default '',
  nr varchar(4000) default '',
  xfscs int default 0,
  sj varchar(20) default ''
);
create table xt_wait_short_message (
  id varchar(200) default '',
  sjh varchar(50) default '',
  nr varchar(2000) default '',
  xfscs int default 0,
  sj varchar(20) default ''
);
create table xt_excel_define (
  id varchar(200) default '',
  name varchar(200) default '',
  table_name varchar(200) default '',
  gswj varchar(500) default '',
  cxgw varchar(2000) default '',
  sjwhgw varchar(2000) default ''
);
create table xt_excel_define_colume (
  id varchar(200) default '',
  fid varchar(200) default '',
  row_index int default 0,
  colume_name varchar(200) default '',
  display_name varchar(200) default '',
  colume_type varchar(10) default '',
  decimal_num int default 0,
  item_type varchar(10) default '',
  is_required varchar(10) default '',
  is_unique varchar(10) default '',
  is_option varchar(10) default '',
  is_required_sum varchar(10) default ''
);
create table xt_excel_define_ph (
  id varchar(200) default '',
  group_name varchar(200) default '',
  ph varchar(200) default ''
);
create table xt_uword_define (
  id varchar(200) default '',
  name varchar(200) default '',
  father_table_name varchar(200) default '',
  word_template text default '',
  cxgw varchar(2000) default '',
  sjwhgw varchar(2000) default '',
  reg_db_script_id varchar(200) default '',
  jlbz varchar(10) default '',
  shbz varchar(10) default '',
  table_name varchar(200) default '',
  hzbz varchar(10) default ''
);
create table xt_uword_define_colume (
  id varchar(200) default '',
  fid varchar(200) default '',
  row_index int default 0,
  colume_name varchar(200) default '',
  display_name varchar(200) default '',
  colume_type varchar(10) default '',
  decimal_num int default 0,
  item_type varchar(10) default '',
  is_required varchar(10) default '',
  is_unique varchar(10) default '',
  option_value varchar(2000) default '',
  is_required_sum varchar(10) default '',
  is_create varchar(10) default '',
  xtdefaultdefine varchar(10) default '',
  finaldefine varchar(10) default '',
  item_option_source_id varchar(200) default '',
  col_line int default 0
);
create table oa_alert (
  id varchar(200) default '',
  alert_type varchar(20) default '',
  is_timer varchar(10) default '',
  send_type varchar(20) default '',
  alert_time varchar(20) default '',
  alert_content varchar(4000) default '',
  receiver_title varchar(2000) default '',
  receiver varchar(4000) default '',
  state varchar(10) default '',
  sender varchar(200) default '',
  sent_time varchar(20) default '',
  fj varchar(500) default '',
  receipt varchar(10) default '',
  table_name varchar(200) default '',
  yw_id varchar(200) default ''
);
create table oa_forum_category (
  id varchar(200) default '',
  cid varchar(200) default '',
  level int default 0,
  name varchar(200) default '',
  link varchar(500) default '',
  target varchar(20) default '',
  item_order int default 0,
  is_leaf varchar(10) default '',
  state varchar(10) default '',
  admin varchar(200) default '',
  admin1 varchar(200) default '',
  is_create varchar(10) default '',
  is_reply varchar(10) default '',
  is_html varchar(10) default '',
  is_qx varchar(10) default '',
  departments varchar(4000) default '',
  users varchar(4000) default '',
  c1 varchar(200) default '',
  c2 varchar(200) default '',
  c3 varchar(200) default '',
  c4 varchar(200) default '',
  c5 varchar(200) default ''
);
create table oa_forum_paste (
  id varchar(200) default '',
  cid varchar(200) default '',
  title varchar(500) default '',
  content text default '',
  author varchar(200) default '',
  clicked int default 0,
  user_id varchar(200) default '',
  publish_time varchar(20) default '',
  publish_ip varchar(50) default '',
  father varchar(200) default '',
  change_time varchar(20) default '',
  change_user varchar(200) default '',
  is_html varchar(10) default '',
  c1 varchar(200) default '',
  c2 varchar(200) default '',
  c3 varchar(200) default '',
  c4 varchar(200) default '',
  c5 varchar(200) default ''
);
create table oa_rw (
  id varchar(200) default '',
  rwlx varchar(200) default '',
  ksrq varchar(20) default '',
  wcqx varchar(20) default '',
  qtzxr varchar(2000) default '',
  rwzt varchar(500) default '',
  rwnr varchar(4000) default '',
  fj varchar(500) default '',
  qsr varchar(200) default '',
  qsrq varchar(20) default '',
  qssm varchar(2000) default '',
  wcr varchar(200) default '',
  wcrq varchar(20) default '',
  wcsm varchar(2000) default '',
  ywbm_mc varchar(200) default '',
  ywy_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  lrbm varchar(200) default '',
  lrr varchar(200) default '',
  lrrq varchar(20) default '',
  gbr varchar(200) default '',
  gbzt varchar(10) default ''
);
create table oa_rw_sub (
  id varchar(200) default '',
  fid varchar(200) default '',
  zxqk varchar(4000) default '',
  jlr varchar(200) default '',
  jlrq varchar(20) default ''
);
create table notebook (
  id varchar(200) default '',
  user_id varchar(200) default '',
  content text default '',
  reg_ip varchar(50) default '',
  reg_time varchar(20) default '',
  group_id varchar(200) default '',
  title varchar(500) default ''
);
create table notebook_group (
  id varchar(200) default '',
  user_id varchar(200) default '',
  name varchar(200) default '',
  color varchar(20) default ''
);
create table kh_da (
  id varchar(200) default '',
  khbh varchar(200) default '',
  khjc varchar(200) default '',
  khqc varchar(500) default '',
  khlx varchar(200) default '',
  khjb varchar(200) default '',
  gsdz varchar(500) default '',
  lxdh varchar(50) default '',
  yzbm varchar(20) default '',
  gscz varchar(50) default '',
  email varchar(200) default '',
  khly varchar(200) default '',
  xydj varchar(200) default '',
  xyed varchar(200) default '',
  gxdj varchar(200) default '',
  jzpg varchar(200) default '',
  gsgm varchar(200) default '',
  gsxz varchar(200) default '',
  khh varchar(200) default '',
  gszh varchar(200) default '',
  sh varchar(200) default '',
  fddby varchar(200) default '',
  yyzzhm varchar(200) default '',
  zczb varchar(200) default '',
  zcdjrq varchar(20) default '',
  jlrq varchar(20) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default ''
);
create table kh_lxr (
  id varchar(200) default '',
  lxrfl varchar(200) default '',
  kh varchar(200) default '',
  kh_id varchar(200) default '',
  khbh varchar(200) default '',
  xm varchar(200) default '',
  gzdh varchar(50) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default ''
);
create table gys_da (
  id varchar(200) default '',
  gysbh varchar(200) default '',
  gysjc varchar(200) default '',
  gysqc varchar(500) default '',
  gyslx varchar(200) default '',
  gsdz varchar(500) default '',
  lxdh varchar(50) default '',
  yzbm varchar(20) default '',
  gscz varchar(50) default '',
  email varchar(200) default '',
  gswz varchar(200) default '',
  xydj varchar(200) default '',
  khh varchar(200) default '',
  gszh varchar(200) default '',
  sh varchar(200) default '',
  fddby varchar(200) default '',
  yyzzhm varchar(200) default '',
  zczb varchar(200) default '',
  zcdjrq varchar(20) default '',
  zyyw varchar(500) default '',
  jlrq varchar(20) default '',
  abcfl varchar(200) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default ''
);
create table gys_lxr (
  id varchar(200) default '',
  lxrfl varchar(200) default '',
  gys varchar(200) default '',
  gys_id varchar(200) default '',
  gysbh varchar(200) default '',
  xm varchar(200) default '',
  gzdh varchar(50) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default ''
);
create table jc_chda (
  id varchar(200) default '',
  chbm varchar(200) default '',
  chmc varchar(200) default '',
  chlx varchar(200) default '',
  ggxh varchar(200) default '',
  jldw varchar(200) default '',
  sl numeric(19,8) default 0,
  ckcbj numeric(19,8) default 0,
  cklsj numeric(19,8) default 0,
  tm varchar(200) default '',
  zjm varchar(200) default '',
  bzdw varchar(200) default '',
  hsl numeric(19,8) default 0,
  xt_cpfz_sfpcgl varchar(10) default '',
  xt_cpfz_sfbzqgl varchar(10) default '',
  yjts int default 0,
  bzq int default 0,
  jjfs varchar(200) default '',
  cd varchar(200) default '',
  scs varchar(200) default '',
  bz varchar(500) default '',
  chsx varchar(200) default '',
  cgdhxe numeric(19,8) default 0,
  enabled varchar(10) default '1',
  autokeyword varchar(2000) default ''
);
create table jc_cksz (
  id varchar(200) default '',
  ckbm varchar(200) default '',
  ckmc varchar(200) default '',
  ssbm varchar(200) default '',
  kg varchar(200) default '',
  fzr varchar(200) default '',
  dz varchar(500) default '',
  lxdh varchar(50) default '',
  bz varchar(500) default '',
  row_index int default 0,
  zt varchar(10) default '',
  enabled varchar(10) default '1',
  autokeyword varchar(2000) default ''
);
create table jc_ckchdz (
  id varchar(200) default '',
  ck varchar(200) default '',
  chbm varchar(200) default '',
  chmc varchar(200) default '',
  ggxh varchar(200) default '',
  ch_id varchar(200) default '',
  zgkc numeric(19,8) default 0,
  zdkc numeric(19,8) default 0,
  aqkc numeric(19,8) default 0
);
create table kc_kcspz (
  id varchar(200) default '',
  djrq varchar(20) default '',
  ywlx varchar(200) default '',
  djlx varchar(200) default '',
  ckmc varchar(200) default '',
  ck_id varchar(200) default '',
  jcsl numeric(19,8) default 0,
  jcdj numeric(19,8) default 0,
  jcje numeric(19,8) default 0,
  ch_id varchar(200) default '',
  chbm varchar(200) default '',
  chmc varchar(200) default '',
  ggxh varchar(200) default '',
  dw varchar(200) default '',
  rls varchar(200) default '',
  xt_cpfz_pc varchar(200) default '',
  xt_cpfz_scrq varchar(20) default '',
  xt_cpfz_sxrq varchar(20) default '',
  jzzt varchar(10) default '0',
  jiezbz varchar(10) default '',
  jzr varchar(200) default '',
  jzrq varchar(20) default '',
  autokeyword varchar(2000) default ''
);
create table jc_kjdqq (
  id varchar(200) default '',
  qsrq varchar(20) default ''
);
create table cg_dd (
  id varchar(200) default '',
  ddrq varchar(20) default ''
);
create table cg_dd_sub (
  id varchar(200) default '',
  fid varchar(200) default '',
  chbm varchar(200) default '',
  hsdj numeric(19,8) default 0
);
create table sf_ysd (
  id varchar(200) default '',
  djrq varchar(20) default '',
  kh_id varchar(200) default '',
  kh varchar(200) default '',
  khbh varchar(200) default '',
  wsje numeric(19,8) default 0,
  se numeric(19,8) default 0,
  jshj numeric(19,8) default 0,
  skqx varchar(20) default '',
  xslx varchar(200) default '',
  sklx varchar(200) default '',
  jsfs varchar(200) default '',
  sfkp varchar(10) default '',
  zy varchar(500) default '',
  ysdh varchar(200) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default '',
  shzt varchar(10) default '0',
  shr varchar(200) default '',
  shrq varchar(20) default '',
  lrr varchar(200) default '',
  lrrq varchar(20) default ''
);
create table sf_yfd (
  id varchar(200) default '',
  djrq varchar(20) default '',
  gys_id varchar(200) default '',
  gys varchar(200) default '',
  gysbh varchar(200) default '',
  wsje numeric(19,8) default 0,
  se numeric(19,8) default 0,
  jshj numeric(19,8) default 0,
  fkqx varchar(20) default '',
  cglx varchar(200) default '',
  fklx varchar(200) default '',
  jsfs varchar(200) default '',
  sfkp varchar(10) default '',
  zy varchar(500) default '',
  yfdh varchar(200) default '',
  ywbm_mc varchar(200) default '',
  ywbm_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywy_mc varchar(200) default '',
  autokeyword varchar(2000) default '',
  shzt varchar(10) default '0',
  shr varchar(200) default '',
  shrq varchar(20) default '',
  lrr varchar(200) default '',
  lrrq varchar(20) default ''
);
create table cw_kjkm (
  id varchar(200) default '',
  kmbh varchar(200) default '',
  kmmc varchar(200) default '',
  kmlx varchar(200) default '',
  kmyefx varchar(10) default '',
  bmhs varchar(10) default '',
  grwl varchar(10) default '',
  khwl varchar(10) default '',
  gyswl varchar(10) default '',
  xmhs varchar(10) default '',
  wb varchar(10) default '',
  rjz varchar(10) default '',
  yxz varchar(10) default '',
  ncye numeric(19,8) default 0,
  ljjf numeric(19,8) default 0,
  ljdf numeric(19,8) default 0,
  qcye numeric(19,8) default 0,
  wbncye numeric(19,8) default 0,
  wbljjf numeric(19,8) default 0,
  wbljdf numeric(19,8) default 0,
  wbqcye numeric(19,8) default 0
);
create table cw_kmmxz (
  nd varchar(10) default '',
  yf varchar(10) default '',
  kmbh varchar(200) default '',
  jllx varchar(10) default '',
  ye numeric(19,8) default 0,
  qcye numeric(19,8) default 0
);
create table cw_jzpz (
  id varchar(200) default '',
  djrq varchar(20) default '',
  djh varchar(200) default '',
  zdzy varchar(500) default '',
  shzt varchar(10) default '0',
  jzzt varchar(10) default '0',
  autokeyword varchar(2000) default ''
);
create table cw_jzpz_sub (
  id varchar(200) default '',
  fid varchar(200) default '',
  zy varchar(500) default '',
  kmbm varchar(200) default '',
  jfje numeric(19,8) default 0,
  dfje numeric(19,8) default 0,
  bm varchar(200) default '',
  bm_id varchar(200) default '',
  gys varchar(200) default '',
  gys_id varchar(200) default '',
  kh varchar(200) default '',
  kh_id varchar(200) default '',
  gr varchar(200) default '',
  gr_id varchar(200) default '',
  xm varchar(200) default '',
  xm_id varchar(200) default '',
  biz varchar(200) default '',
  wbjfje numeric(19,8) default 0,
  wbdfje numeric(19,8) default 0,
  jsfs varchar(200) default '',
  ph varchar(200) default '',
  dfkm varchar(200) default '',
  xgsx varchar(500) default ''
);
create table cw_bb_define (
  id varchar(200) default '',
  bbmc varchar(200) default '',
  bbnr text default '',
  qsgs text default '',
  bbtitle varchar(500) default ''
);
create table fx_xsyjd (
  id varchar(200) default '',
  ssbm varchar(200) default '',
  hkrq varchar(20) default '',
  hkje numeric(19,8) default 0,
  yjfa varchar(200) default '',
  kh varchar(200) default '',
  kh_id varchar(200) default '',
  khbh varchar(200) default '',
  dqjl varchar(200) default '',
  dqjl_id varchar(200) default '',
  bmjl_id varchar(200) default '',
  pqjl_id varchar(200) default '',
  wy_id varchar(200) default '',
  ywy_id varchar(200) default '',
  ywbm_mc varchar(200) default ''
);
create table fx_yjfa (
  id varchar(200) default '',
  fabh varchar(200) default '',
  dqjltc numeric(19,8) default 0,
  bmjltc numeric(19,8) default 0,
  pqjltc numeric(19,8) default 0,
  wytc numeric(19,8) default 0,
  ywytc numeric(19,8) default 0
);
create table fx_xstc (
  id varchar(200) default '',
  nd varchar(10) default '',
  yf varchar(10) default '',
  bm varchar(200) default '',
  ssrq varchar(20) default '',
  xm varchar(200) default '',
  kh varchar(200) default '',
  kh_id varchar(200) default '',
  hke numeric(19,8) default 0,
  tcbl numeric(19,8) default 0,
  tcje numeric(19,8) default 0,
  lrbm varchar(200) default '',
  lrr varchar(200) default '',
  lrrq varchar(20) default '',
  autokeyword varchar(2000) default ''
);
create table qd_qdxsd (
  id varchar(200) default '',
  djrq varchar(20) default '',
  gbhl numeric(19,8) default 0,
  gbsk numeric(19,8) default 0,
  gbzh numeric(19,8) default 0,
  myhl numeric(19,8) default 0,
  mysk numeric(19,8) default 0,
  myzh numeric(19,8) default 0
);
create table qd_qdxsd_sub (
  id varchar(200) default '',
  fid varchar(200) default '',
  row_index int default 0
);
create table qd_jssq (
  id varchar(200) default '',
  th_id varchar(200) default '',
  sqr varchar(200) default '',
  sqnr varchar(2000) default ''
);
create table rs_da (
  id varchar(200) default '',
  a01 varchar(200) default '',
  a02 varchar(200) default '',
  a08 varchar(200) default '',
  rylb varchar(200) default '',
  a14 varchar(200) default ''
);
create table rs_sz_rylb (
  id varchar(200) default '',
  lbbh varchar(200) default '',
  sfpb varchar(10) default ''
);
create table rs_sz_jr (
  id varchar(20) default ''
);
create table rs_sz_bb (
  id varchar(200) default '',
  mc varchar(200) default '',
  sbsj varchar(20) default '',
  xbsj varchar(20) default ''
);
create table rs_kq_pb (
  id varchar(200) default '',
  rq varchar(20) default '',
  xm varchar(200) default '',
  rybh varchar(200) default '',
  ry_id varchar(200) default '',
  bm varchar(200) default '',
  bm_id varchar(200) default '',
  bb varchar(200) default '',
  bb_id varchar(200) default '',
  sbsj varchar(20) default '',
  xbsj varchar(20) default '',
  lrbm varchar(200) default '',
  lrr varchar(200) default '',
  lrrq varchar(20) default '',
  shr varchar(200) default '',
  shrq varchar(20) default '',
  shzt varchar(10) default '0',
  autokeyword varchar(2000) default ''
);
create table rs_kq_dkjl (
  id varchar(200) default '',
  rq varchar(20) default '',
  rybh varchar(200) default '',
  dksj varchar(20) default '',
  ly varchar(200) default '',
  xm varchar(200) default '',
  ry_id varchar(200) default '',
  bm varchar(200) default '',
  bm_id varchar(200) default ''
);
create table rs_sz_gzrsz (
  id varchar(200) default '',
  rq varchar(20) default '',
  bb varchar(200) default '',
  sbsj varchar(20) default '',
  xbsj varchar(20) default '',
  bb_id varchar(200) default ''
);
create table rs_gz_gzd (
  id varchar(200) default '',
  nd varchar(10) default '',
  yf varchar(10) default '',
  xm varchar(200) default '',
  rybh varchar(200) default '',
  ry_id varchar(200) default '',
  rylb varchar(200) default '',
  bm varchar(200) default '',
  bm_id varchar(200) default '',
  khh varchar(200) default '',
  khzh varchar(200) default '',
  khxm varchar(200) default '',
  t01 numeric(19,8) default 0,
  t02 numeric(19,8) default 0,
  t03 numeric(19,8) default 0,
  t04 numeric(19,8) default 0,
  t05 numeric(19,8) default 0,
  a01 numeric(19,8) default 0,
  a02 numeric(19,8) default 0,
  a03 numeric(19,8) default 0,
  a04 numeric(19,8) default 0,
  a05 numeric(19,8) default 0,
  a06 numeric(19,8) default 0,
  a07 numeric(19,8) default 0,
  a08 numeric(19,8) default 0,
  a09 numeric(19,8) default 0,
  a10 numeric(19,8) default 0,
  a11 numeric(19,8) default 0,
  a12 numeric(19,8) default 0,
  a13 numeric(19,8) default 0,
  a14 numeric(19,8) default 0,
  a15 numeric(19,8) default 0,
  a16 numeric(19,8) default 0,
  a17 numeric(19,8) default 0,
  a18 numeric(19,8) default 0,
  a19 numeric(19,8) default 0,
  a20 numeric(19,8) default 0,
  b01 numeric(19,8) default 0,
  b02 numeric(19,8) default 0,
  b03 numeric(19,8) default 0,
  b04 numeric(19,8) default 0,
  b05 numeric(19,8) default 0,
  b06 numeric(19,8) default 0,
  b07 numeric(19,8) default 0,
  b08 numeric(19,8) default 0,
  b09 numeric(19,8) default 0,
  b10 numeric(19,8) default 0,
  b11 numeric(19,8) default 0,
  b12 numeric(19,8) default 0,
  b13 numeric(19,8) default 0,
  b14 numeric(19,8) default 0,
  b15 numeric(19,8) default 0,
  b16 numeric(19,8) default 0,
  b17 numeric(19,8) default 0,
  b18 numeric(19,8) default 0,
  b19 numeric(19,8) default 0,
  b20 numeric(19,8) default 0,
  c01 numeric(19,8) default 0,
  c02 numeric(19,8) default 0,
  c03 numeric(19,8) default 0,
  c04 numeric(19,8) default 0,
  c05 numeric(19,8) default 0,
  c06 numeric(19,8) default 0,
  c07 numeric(19,8) default 0,
  c08 numeric(19,8) default 0,
  c09 numeric(19,8) default 0,
  c10 numeric(19,8) default 0,
  c11 numeric(19,8) default 0,
  c12 numeric(19,8) default 0,
  c13 numeric(19,8) default 0,
  c14 numeric(19,8) default 0,
  c15 numeric(19,8) default 0,
  c16 numeric(19,8) default 0,
  c17 numeric(19,8) default 0,
  c18 numeric(19,8) default 0,
  c19 numeric(19,8) default 0,
  c20 numeric(19,8) default 0,
  shzt varchar(10) default '0'
);
create table rs_gz_xmdy (
  id varchar(200) default '',
  xmbh varchar(200) default '',
  xmmc varchar(200) default '',
  row_index int default 0,
  qsgs text default '',
  count_index int default 0
);
create table scan_cpwgdj (
  id varchar(200) default '',
  djrq varchar(20) default '',
  cpph varchar(200) default '',
  ck varchar(200) default '',
  chbm varchar(200) default '',
  chmc varchar(200) default '',
  ggxh varchar(200) default '',
  dw varchar(200) default '',
  wgsl numeric(19,8) default 0,
  sjwgrq varchar(20) default '',
  sccp_ph varchar(200) default '',
  ch_id varchar(200) default '',
  autokeyword varchar(2000) default ''
);
create table scan_cpcb (
  id varchar(200) default '',
  nd varchar(10) default '',
  yf varchar(10) default '',
  ck varchar(200) default '',
  cpph varchar(200) default '',
  chbm varchar(200) default '',
  chmc varchar(200) default '',
  ggxh varchar(200) default '',
  dw varchar(200) default '',
  sccp_ph varchar(200) default '',
  wgsl numeric(19,8) default 0,
  sjwgrq varchar(20) default '',
  scgs numeric(19,8) default 0,
  wjgf numeric(19,8) default 0,
  rggsfpbl numeric(19,8) default 0,
  zzgsfpbl numeric(19,8) default 0,
  clcb numeric(19,8) default 0,
  zzfy numeric(19,8) default 0,
  zzrg numeric(19,8) default 0,
  cbhj numeric(19,8) default 0,
  dwcb numeric(19,8) default 0,
  ch_id varchar(200) default '',
  bz varchar(500) default '',
  wgd_id varchar(200) default '',
  autokeyword varchar(2000) default ''
);
GO
-- ---------------------------------------------------------------- views (one per batch, as SQL Server wants)
create view view_table_type as
  select name, cast(case when xtype = 'V' then 'VIEW' else 'TABLE' end as varchar(10)) table_type
  from sysobjects where xtype in ('U', 'V')
GO
create view view_sys_table_colums as
  select b.name table_name, a.name colume_name from syscolumns a, sysobjects b where a.id = b.id
GO
create view view_yw_table_type as
  select a.table_name, a.display_name, b.table_type from xt_tables a, view_table_type b where a.table_name = b.name
GO
create view view_all_business_search_table as
  select table_name from view_yw_table_type where table_type = 'TABLE'
GO
create view view_need_creat_batch_shpi_tables as
  select table_name from view_yw_table_type where table_type = 'TABLE'
  and table_name in (select table_name from xt_tables where shbz = '1')
  and table_name + '_ps' not in (select id from xt_batch_bill)
GO
create view view_need_creat_batch_jizhang_tables as
  select table_name from view_yw_table_type where table_type = 'TABLE'
  and table_name in (select table_name from xt_tables where jzbz = '1')
  and table_name + '_pjz' not in (select id from xt_batch_bill)
GO
create view view_need_creat_batch_hezhun_tables as
  select table_name from view_yw_table_type where table_type = 'TABLE'
  and table_name in (select table_name from xt_tables where hzbz = '1')
  and table_name + '_phz' not in (select id from xt_batch_bill)
GO
create view view_need_creat_batch_GuanBi_tables as
  select table_name from view_yw_table_type where table_type = 'TABLE'
  and table_name in (select table_name from xt_tables where gbbz = '1')
  and table_name + '_pgb' not in (select id from xt_batch_bill)
GO
create view view_bill_manage as
  select b.id, a.modul_name, b.bill_name from xt_modul a, xt_bills b where a.display_bill_id = b.id
GO
create view view_bill_relate as
  select a.source_table, b.display_name source_title, a.target_table, c.display_name target_title,
         c.name_col target_no_item, b.name_col source_no_item
  from xt_bill_copy a, xt_tables b, xt_tables c
  where a.source_table = b.table_name and a.target_table = c.table_name
GO
create view view_menu_tree_qxfp as
  select id, name, modul_id from xt_menu_tree
GO
create view view_subtable_autokeyword as
  select a.sub_table_name table_name from xt_table_relation a, xt_tables b
  where a.sub_table_name = b.table_name and b.autokeyword = '1'
GO
create view view_user_code as
  select id, group_name from xt_option_group
GO
create view view_xt_yh_have_qx as
  select * from xt_yh where id in (select a.yh_id from xt_yh_qxz a, xt_qxz b where a.qxz_id = b.id and b.enabled = '1')
GO
create view view_cw_kmhzz as
  select m.nd, m.yf, m.kmbh, m.qcye, m.jfje, m.dfje, m.qcye + m.jfje - m.dfje qmye from (
    select a.nd, a.yf, a.kmbh, a.qcye,
      (select isnull(sum(s.jfje), 0) from cw_jzpz p, cw_jzpz_sub s
        where s.fid = p.id and s.kmbm like a.kmbh + '%' and substring(p.djrq, 1, 7) = a.nd + '-' + a.yf) jfje,
      (select isnull(sum(s.dfje), 0) from cw_jzpz p, cw_jzpz_sub s
        where s.fid = p.id and s.kmbm like a.kmbh + '%' and substring(p.djrq, 1, 7) = a.nd + '-' + a.yf) dfje
    from cw_kmmxz a where a.jllx = '3') m
GO
create view view_qd_qdxsd_sub_defaultvalue as
  select * from qd_qdxsd_sub where fid = ''
GO
create view view_ywzd as
  select cast('' as varchar(200)) id, cast('' as varchar(200)) ywdj, cast('' as varchar(200)) djh,
         cast('' as varchar(20)) djrq, cast('' as varchar(200)) mbmc, cast('' as varchar(2000)) autokeyword
  from xt_xtxx where 1 = 0
GO
-- ---------------------------------------------------------------- rows a fresh install needs
-- sign-in (UserLogin): account admin, password admin (stored and compared as typed), department '100', role admin
insert into xt_bm (id, name, short_name, enabled, code_order) values ('100', '公司', '公司', '1', '100');
insert into xt_qxz (id, name, enabled) values ('admin', '系统管理员', '1');
insert into xt_qxz (id, name, enabled) values ('subadmin', '管理员', '1');
insert into xt_yh (id, zhanghao, name, bm_id, enabled, password, ip) values ('admin', 'admin', '系统管理员', '100', '1', 'admin', '');
insert into xt_yh_qxz (id, yh_id, qxz_id) values ('adminadmin', 'admin', 'admin');
-- trial term: 30 days from the first sign-in (UserLogin.daysUntilExpiry)
insert into xt_xtxx (yxq, firstrun) values ('30', '');
insert into xt_backup (id, backuppath, backuptype, backuptime) values ('001', '', 'manu', '2');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('000001', '公司', '公司', '公司', '000001', '1', '1');
-- option source the code names by id: users '001' (OptionService.translateCodes for '002'/'003', getSecondLevelText)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload, if_must_end_node) values ('001', '用户', 'xt_yh', 'id', 'name', 'id', 'enabled = ''1''', '1', '1', '0', '1', '1');
-- option sources the pages name by id: years and months (AttendanceHtml.buildYearMonthSelects), warehouses (242),
-- stock item types (239, a code's first two digits its top class; jc_chda_chdl those top classes)
-- (a code table's source carries the level template of a code type, as OptionService2 copies it from xt_option_group:
-- the length of its codes, or '0' where they have no one length or none are seeded)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('11884402013800027', '年度', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''年度'' and enabled = ''1''', '1', '1', '4', '0');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('017', '月份', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''月份'' and enabled = ''1''', '1', '1', '2', '0');
-- quarters of a date (the 季度 count group of CountScriptWriter: '1'..'4'); template = code length, as for 月份
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('018', '季度', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''季度'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('jd1', '季度', '1', '1', '1', '1', '1'), ('jd2', '季度', '2', '2', '2', '1', '1'), ('jd3', '季度', '3', '3', '3', '1', '1'), ('jd4', '季度', '4', '4', '4', '1', '1');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('242', '仓库', 'jc_cksz', 'id', 'ckmc', 'row_index,id', 'enabled = ''1''', '1', '1', '0', '1');
-- option sources the initial Excel imports (product/*Import*, ExcelImporter, SupplierImporter) look names up in, by
-- id: customers 252, suppliers 253, roles 101, and code groups; the codes are those the imports fall back to
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values
  ('252', '客户', 'kh_da', 'id', 'khjc', 'khbh', '', '1', '1', '0', '1'),
  ('253', '供应商', 'gys_da', 'id', 'gysjc', 'gysbh', '', '1', '1', '0', '1'),
  ('101', '岗位', 'xt_qxz', 'id', 'name', 'id', 'enabled = ''1''', '1', '1', '0', '1'),
  ('010', '是否', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''是否'' and enabled = ''1''', '1', '1', '1', '0'),
  ('241', '计价方式', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''计价方式'' and enabled = ''1''', '1', '1', '3', '0'),
  ('243', '销售类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''销售类型'' and enabled = ''1''', '1', '1', '3', '0'),
  ('920', '收款类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''收款类型'' and enabled = ''1''', '1', '1', '3', '0'),
  ('250', '采购类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''采购类型'' and enabled = ''1''', '1', '1', '3', '0'),
  ('921', '付款类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''付款类型'' and enabled = ''1''', '1', '1', '3', '0'),
  ('915', '结算方式', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''结算方式'' and enabled = ''1''', '1', '1', '3', '0'),
  ('203', '客户级别', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''客户级别'' and enabled = ''1''', '1', '1', '3', '0'),
  ('205', '信用等级', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''信用等级'' and enabled = ''1''', '1', '1', '0', '0'),
  ('206', '信用评价', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''信用评价'' and enabled = ''1''', '1', '1', '0', '0'),
  ('207', '信用额度', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''信用额度'' and enabled = ''1''', '1', '1', '0', '0'),
  ('208', '公司规模', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''公司规模'' and enabled = ''1''', '1', '1', '0', '0'),
  ('209', '公司性质', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''公司性质'' and enabled = ''1''', '1', '1', '0', '0'),
  ('210', '开户银行', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''开户银行'' and enabled = ''1''', '1', '1', '0', '0'),
  ('944', 'ABC分类', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''ABC分类'' and enabled = ''1''', '1', '1', '0', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('sf1', '是否', '1', '是', '1', '1', '1'), ('sf0', '是否', '0', '否', '2', '1', '1'),
  ('jjfs001', '计价方式', '001', '全月平均法', '001', '1', '1'), ('xslx001', '销售类型', '001', '普通销售', '001', '1', '1'),
  ('sklx001', '收款类型', '001', '款到发货', '001', '1', '1'), ('cglx001', '采购类型', '001', '商品采购', '001', '1', '1'),
  ('fklx001', '付款类型', '001', '货到付款', '001', '1', '1'), ('jsfs001', '结算方式', '001', '现金', '001', '1', '1'),
  ('khjb001', '客户级别', '001', '重要客户', '001', '1', '1'), ('khjb002', '客户级别', '002', '一般客户', '002', '1', '1');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('239', '存货类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''产品类型'' and enabled = ''1''', '1', '1', '0', '0');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('jc_chda_chdl', '存货大类', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''产品类型'' and len(code_value) = 2 and enabled = ''1''', '1', '1', '2', '0');
-- departments (000): the dept tree every form and permission check names (PermissionCheck.loadAuthorizedDepartments)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('000', '部门', 'xt_bm', 'id', 'name', 'id', 'enabled = ''1''', '2', '1', '3,3,3,3,3', '1');
-- audit state (237) and approval state (238): the option sources of shzt and hzzt, on which the lists' 已审核/未审核 and
-- 已核准/未核准 schemes filter; demo data's shzt (TableMetaUtil.getDefaultValue) takes one of 237's codes
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('237', '审核状态', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''审核状态'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('shzt0', '审核状态', '0', '未审核', '0', '1', '1'), ('shzt1', '审核状态', '1', '已审核', '1', '1', '1');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('238', '核准状态', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''核准状态'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('hzzt0', '核准状态', '0', '未核准', '0', '1', '1'), ('hzzt1', '核准状态', '1', '已核准', '1', '1', '1');
-- module types: the button label of each module a bill or list shows (xt_modul.modul_type, BillTemplate.renderButtons)
insert into xt_modul_type (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order) values
  ('0', '登记', '1', '1', '', '', '00'), ('1', '修改', '1', '1', '', '', '01'), ('2', '删除', '1', '1', '', '', '02'),
  ('3', '查询', '1', '1', '', '', '03'), ('4', '详情', '1', '1', '', '', '04'), ('6', '打印', '1', '1', '', '', '06'),
  ('7', '导出EXCEL', '1', '1', '', '', '07'), ('9', '审核', '1', '1', '', '', '09'), ('10', '取消审核', '1', '1', '', '', '10'),
  ('11', '记帐', '1', '1', '', '', '11'), ('12', '取消记帐', '1', '1', '', '', '12'), ('27', '红冲', '1', '1', '', '', '27'),
  ('28', '启用', '1', '1', '', '', '28'), ('29', '禁用', '1', '1', '', '', '29'), ('30', '批量审核', '1', '1', '', '', '30'),
  ('31', '批量记账', '1', '1', '', '', '31'), ('40', '核准', '1', '1', '', '', '40'), ('41', '取消核准', '1', '1', '', '', '41'),
  ('42', '关闭', '1', '1', '', '', '42'), ('43', '取消关闭', '1', '1', '', '', '43');
-- titles of the preset filter schemes a generated list gets (BillScriptGenerator, SysNameCache.getName("1".."11"))
insert into xt_sys_name_reg (id, name_title) values ('1', '全部'), ('2', '今天'), ('3', '本周'), ('4', '本月'), ('5', '已审核'),
  ('6', '未审核'), ('7', '已核准'), ('8', '未核准'), ('9', '本人'), ('10', '本部门'), ('11', '本部门及下级');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('nd2020', '年度', '2020', '2020', '2020', '1', '1'),
  ('nd2021', '年度', '2021', '2021', '2021', '1', '1'),
  ('nd2022', '年度', '2022', '2022', '2022', '1', '1'),
  ('nd2023', '年度', '2023', '2023', '2023', '1', '1'),
  ('nd2024', '年度', '2024', '2024', '2024', '1', '1'),
  ('nd2025', '年度', '2025', '2025', '2025', '1', '1'),
  ('nd2026', '年度', '2026', '2026', '2026', '1', '1'),
  ('nd2027', '年度', '2027', '2027', '2027', '1', '1'),
  ('nd2028', '年度', '2028', '2028', '2028', '1', '1'),
  ('nd2029', '年度', '2029', '2029', '2029', '1', '1'),
  ('nd2030', '年度', '2030', '2030', '2030', '1', '1'),
  ('nd2031', '年度', '2031', '2031', '2031', '1', '1'),
  ('nd2032', '年度', '2032', '2032', '2032', '1', '1'),
  ('nd2033', '年度', '2033', '2033', '2033', '1', '1'),
  ('nd2034', '年度', '2034', '2034', '2034', '1', '1'),
  ('nd2035', '年度', '2035', '2035', '2035', '1', '1');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('yf01', '月份', '01', '01', '01', '1', '1'),
  ('yf02', '月份', '02', '02', '02', '1', '1'),
  ('yf03', '月份', '03', '03', '03', '1', '1'),
  ('yf04', '月份', '04', '04', '04', '1', '1'),
  ('yf05', '月份', '05', '05', '05', '1', '1'),
  ('yf06', '月份', '06', '06', '06', '1', '1'),
  ('yf07', '月份', '07', '07', '07', '1', '1'),
  ('yf08', '月份', '08', '08', '08', '1', '1'),
  ('yf09', '月份', '09', '09', '09', '1', '1'),
  ('yf10', '月份', '10', '10', '10', '1', '1'),
  ('yf11', '月份', '11', '11', '11', '1', '1'),
  ('yf12', '月份', '12', '12', '12', '1', '1');
-- finance dictionaries: subject types (cw_kjkm.kmlx, InventoryAccountService.queryBalanceTotals) and balance sides (kmyefx)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('cwkmlx', '科目类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''科目类型'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('cwjd', '余额方向', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''余额方向'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('cwkmlx1', '科目类型', '1', '资产', '1', '1', '1'), ('cwkmlx2', '科目类型', '2', '负债', '2', '1', '1'),
  ('cwkmlx3', '科目类型', '3', '权益', '3', '1', '1'), ('cwkmlx4', '科目类型', '4', '成本', '4', '1', '1'),
  ('cwkmlx5', '科目类型', '5', '损益', '5', '1', '1'), ('cwjd1', '余额方向', '1', '借', '1', '1', '1'),
  ('cwjd2', '余额方向', '2', '贷', '2', '1', '1');
-- shifts (AttendanceHtml.buildShiftEditor names the option source by its table)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values ('rs_sz_bb', '班别', 'rs_sz_bb', 'id', 'mc', 'id', '', '1', '1', '0', '1');
-- designer choices by id: column data types (011, the colume_type codes), Excel item types (zdyxmlx: the codes
-- CustomExcelService.saveDefine maps to kh/gys/chmc/ggxh), Word item types (uwdxmlx: the column names WordDefine
-- checks), default-value schemes (014: BillAreaItem's get* keys), date filter units (lsrqsxlx past, wlrqsxlx
-- coming: FilterTemplateItem types 12/13)
insert into xt_option_source (id, option_name, table_name, value_col_name, titile_col_name, order_col_name, filter, option_type, xtbz, template, ifautoupload) values
  ('011', '数据类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''数据类型'' and enabled = ''1''', '1', '1', '1', '0'),
  ('zdyxmlx', '自定义项目类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''自定义项目类型'' and enabled = ''1''', '1', '1', '1', '0'),
  ('uwdxmlx', 'WORD项目类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''WORD项目类型'' and enabled = ''1''', '1', '1', '0', '0'),
  ('014', '系统默认定义', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''系统默认定义'' and enabled = ''1''', '1', '1', '0', '0'),
  ('lsrqsxlx', '历史日期筛选类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''历史日期筛选类型'' and enabled = ''1''', '1', '1', '1', '0'),
  ('wlrqsxlx', '未来日期筛选类型', 'xt_option_code', 'code_value', 'code_title', 'code_order', 'group_name = ''未来日期筛选类型'' and enabled = ''1''', '1', '1', '1', '0');
insert into xt_option_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('sjlx1', '数据类型', '1', '文本', '1', '1', '1'), ('sjlx2', '数据类型', '2', '数字', '2', '1', '1'),
  ('sjlx3', '数据类型', '3', '日期', '3', '1', '1'), ('sjlx4', '数据类型', '4', '长文本', '4', '1', '1'),
  ('sjlx6', '数据类型', '6', '整数', '6', '1', '1'),
  ('zdyxmlx1', '自定义项目类型', '1', '客户', '1', '1', '1'), ('zdyxmlx2', '自定义项目类型', '2', '供应商', '2', '1', '1'),
  ('zdyxmlx3', '自定义项目类型', '3', '产品名称', '3', '1', '1'), ('zdyxmlx4', '自定义项目类型', '4', '规格型号', '4', '1', '1'),
  ('uwdxmlx1', 'WORD项目类型', 'shr', '审核人', '1', '1', '1'), ('uwdxmlx2', 'WORD项目类型', 'shrq', '审核日期', '2', '1', '1'),
  ('uwdxmlx3', 'WORD项目类型', 'hzr', '核准人', '3', '1', '1'), ('uwdxmlx4', 'WORD项目类型', 'hzrq', '核准日期', '4', '1', '1'),
  ('uwdxmlx5', 'WORD项目类型', 'lrbm', '录入部门', '5', '1', '1'), ('uwdxmlx6', 'WORD项目类型', 'lrr', '录入人', '6', '1', '1'),
  ('uwdxmlx7', 'WORD项目类型', 'lrrq', '录入日期', '7', '1', '1'),
  ('xtmrdy01', '系统默认定义', 'getuserid', '当前用户', '01', '1', '1'), ('xtmrdy02', '系统默认定义', 'getusermc', '当前用户名称', '02', '1', '1'),
  ('xtmrdy03', '系统默认定义', 'getuserbm', '当前部门', '03', '1', '1'), ('xtmrdy04', '系统默认定义', 'getuserbmmc', '当前部门名称', '04', '1', '1'),
  ('xtmrdy05', '系统默认定义', 'getuserip', '登录IP', '05', '1', '1'), ('xtmrdy06', '系统默认定义', 'getdate', '当前日期', '06', '1', '1'),
  ('xtmrdy07', '系统默认定义', 'gettime', '当前时间', '07', '1', '1'), ('xtmrdy08', '系统默认定义', 'getdatetime', '当前日期时间', '08', '1', '1'),
  ('xtmrdy09', '系统默认定义', 'getyear', '当前年度', '09', '1', '1'), ('xtmrdy10', '系统默认定义', 'getmonth', '当前月份', '10', '1', '1'),
  ('xtmrdy11', '系统默认定义', 'getyearmonth', '当前年月', '11', '1', '1'),
  ('lsrq1', '历史日期筛选类型', '1', '天以内', '1', '1', '1'), ('lsrq2', '历史日期筛选类型', '2', '天以前', '2', '1', '1'),
  ('lsrq3', '历史日期筛选类型', '3', '周以内', '3', '1', '1'), ('lsrq4', '历史日期筛选类型', '4', '周以前', '4', '1', '1'),
  ('lsrq5', '历史日期筛选类型', '5', '月以内', '5', '1', '1'), ('lsrq6', '历史日期筛选类型', '6', '月以前', '6', '1', '1'),
  ('lsrq7', '历史日期筛选类型', '7', '年以内', '7', '1', '1'), ('lsrq8', '历史日期筛选类型', '8', '年以前', '8', '1', '1'),
  ('wlrq1', '未来日期筛选类型', '1', '天以内', '1', '1', '1'), ('wlrq2', '未来日期筛选类型', '2', '天以上', '2', '1', '1'),
  ('wlrq3', '未来日期筛选类型', '3', '周以内', '3', '1', '1'), ('wlrq4', '未来日期筛选类型', '4', '周以上', '4', '1', '1'),
  ('wlrq5', '未来日期筛选类型', '5', '月以内', '5', '1', '1'), ('wlrq6', '未来日期筛选类型', '6', '月以上', '6', '1', '1'),
  ('wlrq7', '未来日期筛选类型', '7', '年以内', '7', '1', '1'), ('wlrq8', '未来日期筛选类型', '8', '年以上', '8', '1', '1');
-- document number counters (getComplexDJH): prefix, date format, digits
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('xtkhbh', '客户编号', 'KH', '', 5, 0);
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('xtgysbh', '供应商编号', 'GYS', '', 5, 0);
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('xtckbh', '仓库编号', 'CK', '', 3, 0);
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('11690308500020771', '应付单号', 'YF', 'yyyyMMdd', 4, 0);
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('11690308058880767', '应收单号', 'YS', 'yyyyMMdd', 4, 0);
insert into xt_bill_no (id, bh_name, qz, rqgs, lshws, lsh) values ('xttsywcjsxh', '特殊业务创建顺序号', '', '', 0, 0);
-- preferences the code reads (isAutoLoad must stay '0': it offsets select * readers)
insert into xt_preference (id, name, discription, value, xtbz) values ('001', 'isAutoLoad', '自动加载偏移', '0', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('002', 'isystemenabled', '系统启用', '1', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('003', 'dbType', '数据库类型 (msde 或 sqlserver)', 'sqlserver', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('004', 'bill_all_line_size', '整行项目占的列数', '4', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('005', 'max_count_head_cols', '统计表头最多列数', '50', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('006', 'max_count_num', '统计最多行数', '500', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('007', 'max_excel_business_cols', '自定义业务最多列数', '100', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('008', 'not_creat_sub_to_main_list_and_count', '不为其生成主从列表和统计的子表', '', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('009', 'qdsqhckclzd', '结算单带出的字段', '', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('010', 'sf_cydjqxms', '是否采用单据权限模式', '0', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('011', 'sf_zdsc_plqx', '是否自动生成批量权限', '1', '1');
insert into xt_preference (id, name, discription, value, xtbz) values ('012', '用户默认密码', '新用户的默认密码', '123456', '1');
-- column types of the DDL the designer generates (TableDefinition.getSqlDataType): colume_type -> SQL type
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sqlserverdatatype1', 'sqlserverdatatype', '1', 'varchar(200) default ''''', '1', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sqlserverdatatype2', 'sqlserverdatatype', '2', 'numeric(19,8) default 0', '2', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sqlserverdatatype3', 'sqlserverdatatype', '3', 'varchar(20) default ''''', '3', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sqlserverdatatype4', 'sqlserverdatatype', '4', 'varchar(4000) default ''''', '4', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sqlserverdatatype6', 'sqlserverdatatype', '6', 'int default 0', '6', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('qylx1', '启用类型', '1', '启用', '1', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('qylx0', '启用类型', '0', '停用', '2', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sjqx1', '数据权限', '1', '本人', '1', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sjqx2', '数据权限', '2', '本部门', '2', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sjqx3', '数据权限', '3', '本部门及下级部门', '3', '1', '1');
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values ('sjqx4', '数据权限', '4', '全部', '4', '1', '1');
-- menu branches of the user-defined businesses: CustomExcelService.saveDefine numbers its menus max(id)+1 after
-- 245100 (WordDefine.loadAndSave after 246100), and checkMenuCode needs the folder above them
insert into xt_menu_tree (id, name, modul_id) values ('245', '自定义业务', '');
insert into xt_menu_tree (id, name, modul_id) values ('245100', 'Excel业务', '');
insert into xt_menu_tree (id, name, modul_id) values ('246', '自定义单据', '');
insert into xt_menu_tree (id, name, modul_id) values ('246100', 'Word业务', '');
-- the folder ReportManager.createReport numbers each finance report's 9-character folder under (max(id)+1 after
-- <folder>001), so it sits at 6 characters below a top-level folder
insert into xt_menu_tree (id, name, modul_id) values ('247', '财务', '');
insert into xt_menu_tree (id, name, modul_id) values ('247100', '财务报表', '');
-- system column groups (xt_tables_define_sys): the standard columns a business table gets per flag
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('ywybz_ywbm_mc', 'ywybz', 90000, 'ywbm_mc', '业务部门', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('ywybz_ywy_mc', 'ywybz', 90100, 'ywy_mc', '业务员', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('ywybz_ywbm_id', 'ywybz', 90200, 'ywbm_id', '业务部门编号', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('ywybz_ywy_id', 'ywybz', 90300, 'ywy_id', '业务员编号', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jlbz_lrbm', 'jlbz', 90000, 'lrbm', '录入部门', '1', '', '1', '0', '0', '0', '1', '1', '1', 'getuserbm', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jlbz_lrr', 'jlbz', 90100, 'lrr', '录入人', '1', '', '1', '0', '0', '0', '1', '1', '1', 'getuserid', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jlbz_lrrq', 'jlbz', 90200, 'lrrq', '录入日期', '3', '', '1', '0', '0', '0', '1', '1', '1', 'getdate', '130');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('shbz_shr', 'shbz', 90000, 'shr', '审核人', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('shbz_shrq', 'shbz', 90100, 'shrq', '审核日期', '3', '', '1', '0', '0', '0', '1', '1', '1', '', '130');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx, item_option_source_id) values ('shbz_shzt', 'shbz', 90200, 'shzt', '审核状态', '1', '0', '1', '0', '0', '0', '1', '1', '1', '', '020', '237');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('hzbz_hzr', 'hzbz', 90000, 'hzr', '核准人', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx, item_option_source_id) values ('hzbz_hzzt', 'hzbz', 90100, 'hzzt', '核准状态', '1', '0', '1', '0', '0', '0', '1', '1', '1', '', '020', '238');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jzbz_jzr', 'jzbz', 90000, 'jzr', '记账人', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jzbz_jzrq', 'jzbz', 90100, 'jzrq', '记账日期', '3', '', '1', '0', '0', '0', '1', '1', '1', '', '130');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jzbz_jzzt', 'jzbz', 90200, 'jzzt', '记账状态', '1', '0', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('gbbz_gbr', 'gbbz', 90000, 'gbr', '关闭人', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('gbbz_gbzt', 'gbbz', 90100, 'gbzt', '关闭状态', '1', '0', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('enabled_control_enabled', 'enabled_control', 90000, 'enabled', '启用', '1', '1', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('zdbz_zdbz', 'zdbz', 90000, 'zdbz', '自动标志', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('zdbz_zdzy', 'zdbz', 90100, 'zdzy', '自动摘要', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx, is_list_keyword_item) values ('autokeyword_autokeyword', 'autokeyword', 90000, 'autokeyword', '关键字', '4', '', '1', '1', '0', '0', '0', '0', '1', '', '020', '1');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('jiezbz_jiezbz', 'jiezbz', 90000, 'jiezbz', '结转标志', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('czbz_czbm', 'czbz', 90000, 'czbm', '冲账表名', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('czbz_cz_id', 'czbz', 90100, 'cz_id', '冲账单据编号', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('czbz_czbh', 'czbz', 90200, 'czbh', '冲账单号', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('czbz_czlx', 'czbz', 90300, 'czlx', '冲账类型', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('czbz_czhxzd', 'czbz', 90400, 'czhxzd', '冲账核销字段', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_pc', 'cpfzhs', 90000, 'xt_cpfz_pc', '批次', '1', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_scrq', 'cpfzhs', 90100, 'xt_cpfz_scrq', '生产日期', '3', '', '1', '0', '0', '0', '1', '1', '1', '', '130');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_sxrq', 'cpfzhs', 90200, 'xt_cpfz_sxrq', '失效日期', '3', '', '1', '0', '0', '0', '1', '1', '1', '', '130');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_yxq', 'cpfzhs', 90300, 'xt_cpfz_yxq', '有效期', '6', '', '1', '0', '0', '0', '1', '1', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_sfpcgl', 'cpfzhs', 90400, 'xt_cpfz_sfpcgl', '是否批次管理', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_sfbzqgl', 'cpfzhs', 90500, 'xt_cpfz_sfbzqgl', '是否保质期管理', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('cpfzhs_xt_cpfz_xgsx', 'cpfzhs', 90600, 'xt_cpfz_xgsx', '相关属性', '1', '', '1', '1', '0', '0', '0', '0', '1', '', '020');
insert into xt_tables_define_sys (id, sys_item_type, row_index, colume_name, display_name, colume_type, default_value, is_readonly, is_hidden, is_add, is_update, is_detail, is_list, enabled, xtdefaultdefine, bdxmlx) values ('hongzibz_xt_is_red_status', 'hongzibz', 90000, 'xt_is_red_status', '红字', '1', '0', '1', '1', '0', '0', '0', '0', '1', '', '020');
-- the system tables' declarations (xt_tables, xt_tables_define), as the table designer writes them: the first run
-- (README) generates their forms with Serve.autoCreatBill / autoCreatSubBill. colume_type: 1 text, 2 number, 3 date,
-- 4 long text, 6 int; the payroll items of rs_gz_gzd stay hidden until AttendanceHtml.refreshPayrollColumns shows them
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_tables', 'xt_tables', '表定义', 'table_name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_tablestable_name', 'xt_tables', 1, 'table_name', '表名', '1', '', '1', '1', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesdisplay_name', 'xt_tables', 2, 'display_name', '显示名称', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesname_col', 'xt_tables', 3, 'name_col', '名称字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesdate_col', 'xt_tables', 4, 'date_col', '日期字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesjlbz', 'xt_tables', 5, 'jlbz', '录入标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesshbz', 'xt_tables', 6, 'shbz', '审核标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesjzbz', 'xt_tables', 7, 'jzbz', '记账标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tableshzbz', 'xt_tables', 8, 'hzbz', '核准标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesgbbz', 'xt_tables', 9, 'gbbz', '关闭标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesenabled_control', 'xt_tables', 10, 'enabled_control', '启用控制', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesqykz', 'xt_tables', 11, 'qykz', '启用标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tableszdbz', 'xt_tables', 12, 'zdbz', '自动标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesautokeyword', 'xt_tables', 13, 'autokeyword', '关键字', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '030', '0'),
  ('xt_tablesjiezbz', 'xt_tables', 14, 'jiezbz', '结转标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesywybz', 'xt_tables', 15, 'ywybz', '业务员标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablesywbm_col_title', 'xt_tables', 16, 'ywbm_col_title', '业务部门标题', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesywy_col_title', 'xt_tables', 17, 'ywy_col_title', '业务员标题', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesczbz', 'xt_tables', 18, 'czbz', '冲账标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tablescpfzhs', 'xt_tables', 19, 'cpfzhs', '批次核算', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tableshongzibz', 'xt_tables', 20, 'hongzibz', '红字标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tableslog_cols', 'xt_tables', 21, 'log_cols', '日志字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tableszycols', 'xt_tables', 22, 'zycols', '主要字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablestype', 'xt_tables', 23, 'type', '类型', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tablesdescription', 'xt_tables', 24, 'description', '说明', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_tables_define', 'xt_tables_define', '表字段定义', 'display_name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_tables_definedisplay_name', 'xt_tables_define', 1, 'display_name', '显示名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definecolume_name', 'xt_tables_define', 2, 'colume_name', '字段名', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definetable_name', 'xt_tables_define', 3, 'table_name', '表名', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definerow_index', 'xt_tables_define', 4, 'row_index', '顺序', '6', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '0'),
  ('xt_tables_definecolume_type', 'xt_tables_define', 5, 'colume_type', '数据类型', '1', '', '0', '0', '011', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definedefault_value', 'xt_tables_define', 6, 'default_value', '默认值', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineis_required', 'xt_tables_define', 7, 'is_required', '必填', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_unique', 'xt_tables_define', 8, 'is_unique', '唯一', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_index', 'xt_tables_define', 9, 'is_index', '索引', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_primary', 'xt_tables_define', 10, 'is_primary', '主键', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_readonly', 'xt_tables_define', 11, 'is_readonly', '只读', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_hidden', 'xt_tables_define', 12, 'is_hidden', '隐藏', '1', '0', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineitem_no_source_id', 'xt_tables_define', 13, 'item_no_source_id', '编号来源', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineitem_option_source_id', 'xt_tables_define', 14, 'item_option_source_id', '选项来源', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineitem_option_source_name', 'xt_tables_define', 15, 'item_option_source_name', '选项来源名称', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineis_qx_bm', 'xt_tables_define', 16, 'is_qx_bm', '部门权限', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_qx_ry', 'xt_tables_define', 17, 'is_qx_ry', '人员权限', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_add', 'xt_tables_define', 18, 'is_add', '登记', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_update', 'xt_tables_define', 19, 'is_update', '修改', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_detail', 'xt_tables_define', 20, 'is_detail', '详情', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_list', 'xt_tables_define', 21, 'is_list', '列表', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_list_keyword_item', 'xt_tables_define', 22, 'is_list_keyword_item', '关键字查询', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_list_filter', 'xt_tables_define', 23, 'is_list_filter', '列表筛选', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_list_order', 'xt_tables_define', 24, 'is_list_order', '列表排序', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definelist_order_type', 'xt_tables_define', 25, 'list_order_type', '排序方式', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineenabled', 'xt_tables_define', 26, 'enabled', '启用', '1', '1', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definextdefaultdefine', 'xt_tables_define', 27, 'xtdefaultdefine', '系统默认值', '1', '', '0', '0', '014', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definefinaldefine', 'xt_tables_define', 28, 'finaldefine', '最终值', '1', '', '0', '0', '014', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definemulticolumn_unique', 'xt_tables_define', 29, 'multicolumn_unique', '组合唯一', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definebdxmlx', 'xt_tables_define', 30, 'bdxmlx', '表单项目类型', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definedatedemo', 'xt_tables_define', 31, 'datedemo', '示例数据', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineis_required_sum', 'xt_tables_define', 32, 'is_required_sum', '合计', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineupload_main_col_name', 'xt_tables_define', 33, 'upload_main_col_name', '上传主表字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineupload_main_col_title', 'xt_tables_define', 34, 'upload_main_col_title', '上传主表标题', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineupload_main_col_type', 'xt_tables_define', 35, 'upload_main_col_type', '上传主表类型', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_definedecimal_num', 'xt_tables_define', 36, 'decimal_num', '小数位数', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_tables_defineis_pyzj', 'xt_tables_define', 37, 'is_pyzj', '拼音助记', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_defineis_total_line', 'xt_tables_define', 38, 'is_total_line', '合计行', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_tables_definecol_line', 'xt_tables_define', 39, 'col_line', '占列数', '6', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '0'),
  ('xt_tables_definesf_tjssfz', 'xt_tables_define', 40, 'sf_tjssfz', '统计分组', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_yh', 'xt_yh', '用户', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_yhname', 'xt_yh', 1, 'name', '姓名', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_yhzhanghao', 'xt_yh', 2, 'zhanghao', '账号', '1', '', '0', '1', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_yhbm_id', 'xt_yh', 3, 'bm_id', '部门', '1', '', '0', '0', '000', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_yhpassword', 'xt_yh', 4, 'password', '密码', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_yhenabled', 'xt_yh', 5, 'enabled', '启用', '1', '1', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_yhsj', 'xt_yh', 6, 'sj', '手机', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_yhemail', 'xt_yh', 7, 'email', '邮箱', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_bm', 'xt_bm', '部门', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_bmname', 'xt_bm', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bmshort_name', 'xt_bm', 2, 'short_name', '简称', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bmbm_dh', 'xt_bm', 3, 'bm_dh', '电话', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bmenabled', 'xt_bm', 4, 'enabled', '启用', '1', '1', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_qxz', 'xt_qxz', '岗位', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_qxzname', 'xt_qxz', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_qxzenabled', 'xt_qxz', 2, 'enabled', '启用', '1', '1', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_option_group', 'xt_option_group', '代码类型', 'group_name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_option_groupgroup_name', 'xt_option_group', 1, 'group_name', '名称', '1', '', '1', '1', '', '0', '0', '0', '1', '0', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_grouptemplate', 'xt_option_group', 2, 'template', '模板', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_groupsdzd', 'xt_option_group', 3, 'sdzd', '手动编码', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_option_code', 'xt_option_code', '代码', 'code_title', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_option_codecode_title', 'xt_option_code', 1, 'code_title', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_codecode_value', 'xt_option_code', 2, 'code_value', '代码', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_codecode_order', 'xt_option_code', 3, 'code_order', '顺序', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_codeenabled', 'xt_option_code', 4, 'enabled', '启用', '1', '1', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_option_codeischild', 'xt_option_code', 5, 'ischild', '下级', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_preference', 'xt_preference', '系统参数', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_preferencename', 'xt_preference', 1, 'name', '参数名', '1', '', '1', '1', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_preferencediscription', 'xt_preference', 2, 'discription', '说明', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_preferencevalue', 'xt_preference', 3, 'value', '值', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_preferencextbz', 'xt_preference', 4, 'xtbz', '系统参数', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_warn_define', 'xt_warn_define', '预警定义', 'warn_title', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_warn_definewarn_title', 'xt_warn_define', 1, 'warn_title', '预警标题', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definetable_name', 'xt_warn_define', 2, 'table_name', '业务表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definelist_id', 'xt_warn_define', 3, 'list_id', '列表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definescheme_id', 'xt_warn_define', 4, 'scheme_id', '筛选方案', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definewarn_level', 'xt_warn_define', 5, 'warn_level', '预警级别', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_defineimage', 'xt_warn_define', 6, 'image', '图标', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definebackgroud_color', 'xt_warn_define', 7, 'backgroud_color', '背景颜色', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_defineword_color', 'xt_warn_define', 8, 'word_color', '文字颜色', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definelink_color', 'xt_warn_define', 9, 'link_color', '链接颜色', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definesf_qryj', 'xt_warn_define', 10, 'sf_qryj', '确认预警', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definesf_tx', 'xt_warn_define', 11, 'sf_tx', '提醒', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definetxcs', 'xt_warn_define', 12, 'txcs', '提醒次数', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definesf_dx', 'xt_warn_define', 13, 'sf_dx', '短信', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definedxcs', 'xt_warn_define', 14, 'dxcs', '短信次数', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definesf_youjian', 'xt_warn_define', 15, 'sf_youjian', '邮件', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_defineyjcs', 'xt_warn_define', 16, 'yjcs', '邮件次数', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definextkcythxx', 'xt_warn_define', 17, 'xtkcythxx', '可替换信息', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definetx_template', 'xt_warn_define', 18, 'tx_template', '提醒模版', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definedx_template', 'xt_warn_define', 19, 'dx_template', '短信模版', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_defineyj_title_template', 'xt_warn_define', 20, 'yj_title_template', '邮件标题模版', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_defineyj_template', 'xt_warn_define', 21, 'yj_template', '邮件模版', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definereceive_qxz', 'xt_warn_define', 22, 'receive_qxz', '接收岗位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definereceive_special_person_col', 'xt_warn_define', 23, 'receive_special_person_col', '接收人字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definesfkhgys', 'xt_warn_define', 24, 'sfkhgys', '发给客户供应商', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definesf_xzzx', 'xt_warn_define', 25, 'sf_xzzx', '新增时执行', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definesf_sczx', 'xt_warn_define', 26, 'sf_sczx', '删除时执行', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_definexgrxnrzx', 'xt_warn_define', 27, 'xgrxnrzx', '修改这些内容时执行', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definextdszx', 'xt_warn_define', 28, 'xtdszx', '定时执行', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_warn_defineyjzxjg', 'xt_warn_define', 29, 'yjzxjg', '执行间隔', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_definesczxsj', 'xt_warn_define', 30, 'sczxsj', '上次执行时间', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_warn_defineenabled', 'xt_warn_define', 31, 'enabled', '启用', '1', '1', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_excel_define', 'xt_excel_define', 'Excel业务定义', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_excel_definename', 'xt_excel_define', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_excel_definegswj', 'xt_excel_define', 2, 'gswj', '格式文件', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_excel_definecxgw', 'xt_excel_define', 3, 'cxgw', '查询岗位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_excel_definesjwhgw', 'xt_excel_define', 4, 'sjwhgw', '数据维护岗位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_excel_definetable_name', 'xt_excel_define', 5, 'table_name', '业务表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_uword_define', 'xt_uword_define', 'Word业务定义', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_uword_definename', 'xt_uword_define', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_defineword_template', 'xt_uword_define', 2, 'word_template', 'Word模板', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_definefather_table_name', 'xt_uword_define', 3, 'father_table_name', '上级表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_definecxgw', 'xt_uword_define', 4, 'cxgw', '查询岗位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_definesjwhgw', 'xt_uword_define', 5, 'sjwhgw', '数据维护岗位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_definejlbz', 'xt_uword_define', 6, 'jlbz', '录入标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_uword_defineshbz', 'xt_uword_define', 7, 'shbz', '审核标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_uword_definehzbz', 'xt_uword_define', 8, 'hzbz', '核准标志', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('xt_uword_definetable_name', 'xt_uword_define', 9, 'table_name', '业务表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_uword_definereg_db_script_id', 'xt_uword_define', 10, 'reg_db_script_id', '脚本', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_table_other_relation', 'xt_table_other_relation', '表关联', 'title', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_table_other_relationtitle', 'xt_table_other_relation', 1, 'title', '标题', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationowner_table', 'xt_table_other_relation', 2, 'owner_table', '所属表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationcolumn_name', 'xt_table_other_relation', 3, 'column_name', '字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationtarget_tables', 'xt_table_other_relation', 4, 'target_tables', '引用表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationmodul_id', 'xt_table_other_relation', 5, 'modul_id', '模块', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationcolumn_names', 'xt_table_other_relation', 6, 'column_names', '显示字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_table_other_relationoption_source_id', 'xt_table_other_relation', 7, 'option_source_id', '选项来源', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_popups', 'xt_popups', '弹出窗口', 'popup_title', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_popupspopup_title', 'xt_popups', 1, 'popup_title', '标题', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupstable_name', 'xt_popups', 2, 'table_name', '表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupstitle_cols', 'xt_popups', 3, 'title_cols', '列标题', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupsvalue_cols', 'xt_popups', 4, 'value_cols', '取值列', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupsdisplay_cols', 'xt_popups', 5, 'display_cols', '显示列', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupsfilter', 'xt_popups', 6, 'filter', '过滤条件', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupscategory_option_id', 'xt_popups', 7, 'category_option_id', '分类选项', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupscategory_col', 'xt_popups', 8, 'category_col', '分类列', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupstip', 'xt_popups', 9, 'tip', '提示', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupslink_template', 'xt_popups', 10, 'link_template', '链接模板', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupsorder_by', 'xt_popups', 11, 'order_by', '排序', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupsorder_col', 'xt_popups', 12, 'order_col', '排序列', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupswindow_features', 'xt_popups', 13, 'window_features', '窗口特征', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popupspage_size', 'xt_popups', 14, 'page_size', '每页行数', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_popups_dynamic_filter', 'xt_popups_dynamic_filter', '弹出窗口动态过滤', 'col_name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_popups_dynamic_filtercol_name', 'xt_popups_dynamic_filter', 1, 'col_name', '列', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popups_dynamic_filterpopup_id', 'xt_popups_dynamic_filter', 2, 'popup_id', '弹出窗口', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popups_dynamic_filteroperator', 'xt_popups_dynamic_filter', 3, 'operator', '运算符', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_popups_dynamic_filteralways_apply', 'xt_popups_dynamic_filter', 4, 'always_apply', '总是应用', '1', '', '0', '0', '010', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_bill_lists', 'xt_bill_lists', '单据列表', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_bill_listsname', 'xt_bill_lists', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bill_listsmodul_id', 'xt_bill_lists', 2, 'modul_id', '模块', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_bill_lists_items', 'xt_bill_lists_items', '单据列表项目', 'modul_id', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_bill_lists_itemsmodul_id', 'xt_bill_lists_items', 1, 'modul_id', '列表模块', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bill_lists_itemsbill_lists_id', 'xt_bill_lists_items', 2, 'bill_lists_id', '单据列表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_bill_lists_itemscol_names', 'xt_bill_lists_items', 3, 'col_names', '关联字段', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('xt_dbsx', 'xt_dbsx', '待办事项', 'name', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('xt_dbsxname', 'xt_dbsx', 1, 'name', '名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxdisplay_name', 'xt_dbsx', 2, 'display_name', '显示名称', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxtable_name', 'xt_dbsx', 3, 'table_name', '业务表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxfilter', 'xt_dbsx', 4, 'filter', '过滤条件', '4', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxlist_id', 'xt_dbsx', 5, 'list_id', '列表', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxmodul_id', 'xt_dbsx', 6, 'modul_id', '模块', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('xt_dbsxlinkstr', 'xt_dbsx', 7, 'linkstr', '链接', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('scan_cpcb', 'scan_cpcb', '产品成本', 'chmc', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('scan_cpcbchmc', 'scan_cpcb', 1, 'chmc', '存货名称', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbnd', 'scan_cpcb', 2, 'nd', '年度', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbyf', 'scan_cpcb', 3, 'yf', '月份', '1', '', '0', '0', '017', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('scan_cpcbck', 'scan_cpcb', 4, 'ck', '仓库', '1', '', '0', '0', '242', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('scan_cpcbcpph', 'scan_cpcb', 5, 'cpph', '产品批号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbchbm', 'scan_cpcb', 6, 'chbm', '存货编码', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbggxh', 'scan_cpcb', 7, 'ggxh', '规格型号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbdw', 'scan_cpcb', 8, 'dw', '单位', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbsccp_ph', 'scan_cpcb', 9, 'sccp_ph', '生产批号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbwgsl', 'scan_cpcb', 10, 'wgsl', '完工数量', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbsjwgrq', 'scan_cpcb', 11, 'sjwgrq', '实际完工日期', '3', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '130', '0'),
  ('scan_cpcbscgs', 'scan_cpcb', 12, 'scgs', '生产工时', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbwjgf', 'scan_cpcb', 13, 'wjgf', '外加工费', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbrggsfpbl', 'scan_cpcb', 14, 'rggsfpbl', '人工工时分配比率', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbzzgsfpbl', 'scan_cpcb', 15, 'zzgsfpbl', '制造工时分配比率', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbclcb', 'scan_cpcb', 16, 'clcb', '材料成本', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbzzfy', 'scan_cpcb', 17, 'zzfy', '制造费用', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbzzrg', 'scan_cpcb', 18, 'zzrg', '直接人工', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbcbhj', 'scan_cpcb', 19, 'cbhj', '成本合计', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbdwcb', 'scan_cpcb', 20, 'dwcb', '单位成本', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('scan_cpcbch_id', 'scan_cpcb', 21, 'ch_id', '存货', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbwgd_id', 'scan_cpcb', 22, 'wgd_id', '完工单', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('scan_cpcbbz', 'scan_cpcb', 23, 'bz', '备注', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0');
insert into xt_tables (id, table_name, display_name, name_col, date_col) values ('rs_gz_gzd', 'rs_gz_gzd', '工资单', 'xm', '');
insert into xt_tables_define (id, table_name, row_index, colume_name, display_name, colume_type, default_value, is_required, is_unique, item_option_source_id, is_readonly, is_primary, is_hidden, is_add, is_update, is_detail, is_list, is_list_keyword_item, is_list_filter, is_list_order, bdxmlx, decimal_num) values
  ('rs_gz_gzdxm', 'rs_gz_gzd', 1, 'xm', '姓名', '1', '', '1', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdnd', 'rs_gz_gzd', 2, 'nd', '年度', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdyf', 'rs_gz_gzd', 3, 'yf', '月份', '1', '', '0', '0', '017', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '030', '0'),
  ('rs_gz_gzdrybh', 'rs_gz_gzd', 4, 'rybh', '人员编号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdry_id', 'rs_gz_gzd', 5, 'ry_id', '人员', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdrylb', 'rs_gz_gzd', 6, 'rylb', '人员类别', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdbm', 'rs_gz_gzd', 7, 'bm', '部门', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdbm_id', 'rs_gz_gzd', 8, 'bm_id', '部门编号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdkhh', 'rs_gz_gzd', 9, 'khh', '开户行', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdkhzh', 'rs_gz_gzd', 10, 'khzh', '开户账号', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdkhxm', 'rs_gz_gzd', 11, 'khxm', '开户姓名', '1', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '1', '1', '1', '020', '0'),
  ('rs_gz_gzdt01', 'rs_gz_gzd', 12, 't01', 't01', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('rs_gz_gzdt02', 'rs_gz_gzd', 13, 't02', 't02', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('rs_gz_gzdt03', 'rs_gz_gzd', 14, 't03', 't03', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('rs_gz_gzdt04', 'rs_gz_gzd', 15, 't04', 't04', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('rs_gz_gzdt05', 'rs_gz_gzd', 16, 't05', 't05', '2', '', '0', '0', '', '0', '0', '0', '1', '1', '1', '1', '0', '1', '1', '020', '2'),
  ('rs_gz_gzda01', 'rs_gz_gzd', 17, 'a01', 'a01', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda02', 'rs_gz_gzd', 18, 'a02', 'a02', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda03', 'rs_gz_gzd', 19, 'a03', 'a03', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda04', 'rs_gz_gzd', 20, 'a04', 'a04', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda05', 'rs_gz_gzd', 21, 'a05', 'a05', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda06', 'rs_gz_gzd', 22, 'a06', 'a06', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda07', 'rs_gz_gzd', 23, 'a07', 'a07', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda08', 'rs_gz_gzd', 24, 'a08', 'a08', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda09', 'rs_gz_gzd', 25, 'a09', 'a09', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda10', 'rs_gz_gzd', 26, 'a10', 'a10', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda11', 'rs_gz_gzd', 27, 'a11', 'a11', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda12', 'rs_gz_gzd', 28, 'a12', 'a12', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda13', 'rs_gz_gzd', 29, 'a13', 'a13', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda14', 'rs_gz_gzd', 30, 'a14', 'a14', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda15', 'rs_gz_gzd', 31, 'a15', 'a15', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda16', 'rs_gz_gzd', 32, 'a16', 'a16', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda17', 'rs_gz_gzd', 33, 'a17', 'a17', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda18', 'rs_gz_gzd', 34, 'a18', 'a18', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda19', 'rs_gz_gzd', 35, 'a19', 'a19', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzda20', 'rs_gz_gzd', 36, 'a20', 'a20', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb01', 'rs_gz_gzd', 37, 'b01', 'b01', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb02', 'rs_gz_gzd', 38, 'b02', 'b02', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb03', 'rs_gz_gzd', 39, 'b03', 'b03', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb04', 'rs_gz_gzd', 40, 'b04', 'b04', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb05', 'rs_gz_gzd', 41, 'b05', 'b05', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb06', 'rs_gz_gzd', 42, 'b06', 'b06', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb07', 'rs_gz_gzd', 43, 'b07', 'b07', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb08', 'rs_gz_gzd', 44, 'b08', 'b08', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb09', 'rs_gz_gzd', 45, 'b09', 'b09', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb10', 'rs_gz_gzd', 46, 'b10', 'b10', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb11', 'rs_gz_gzd', 47, 'b11', 'b11', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb12', 'rs_gz_gzd', 48, 'b12', 'b12', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb13', 'rs_gz_gzd', 49, 'b13', 'b13', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb14', 'rs_gz_gzd', 50, 'b14', 'b14', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb15', 'rs_gz_gzd', 51, 'b15', 'b15', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb16', 'rs_gz_gzd', 52, 'b16', 'b16', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb17', 'rs_gz_gzd', 53, 'b17', 'b17', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb18', 'rs_gz_gzd', 54, 'b18', 'b18', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb19', 'rs_gz_gzd', 55, 'b19', 'b19', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdb20', 'rs_gz_gzd', 56, 'b20', 'b20', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc01', 'rs_gz_gzd', 57, 'c01', 'c01', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc02', 'rs_gz_gzd', 58, 'c02', 'c02', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc03', 'rs_gz_gzd', 59, 'c03', 'c03', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc04', 'rs_gz_gzd', 60, 'c04', 'c04', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc05', 'rs_gz_gzd', 61, 'c05', 'c05', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc06', 'rs_gz_gzd', 62, 'c06', 'c06', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc07', 'rs_gz_gzd', 63, 'c07', 'c07', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc08', 'rs_gz_gzd', 64, 'c08', 'c08', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc09', 'rs_gz_gzd', 65, 'c09', 'c09', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc10', 'rs_gz_gzd', 66, 'c10', 'c10', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc11', 'rs_gz_gzd', 67, 'c11', 'c11', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc12', 'rs_gz_gzd', 68, 'c12', 'c12', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc13', 'rs_gz_gzd', 69, 'c13', 'c13', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc14', 'rs_gz_gzd', 70, 'c14', 'c14', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc15', 'rs_gz_gzd', 71, 'c15', 'c15', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc16', 'rs_gz_gzd', 72, 'c16', 'c16', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc17', 'rs_gz_gzd', 73, 'c17', 'c17', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc18', 'rs_gz_gzd', 74, 'c18', 'c18', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc19', 'rs_gz_gzd', 75, 'c19', 'c19', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2'),
  ('rs_gz_gzdc20', 'rs_gz_gzd', 76, 'c20', 'c20', '2', '', '0', '0', '', '0', '0', '1', '0', '0', '0', '0', '0', '0', '0', '020', '2');
-- payroll item numbers (AttendanceHtml.refreshPayrollColumns): the item columns of rs_gz_gzd
insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order, ischild, enabled) values
  ('gzxma01', '工资项目编号', 'a01', 'a01', 'a01', '1', '1'), ('gzxma02', '工资项目编号', 'a02', 'a02', 'a02', '1', '1'), ('gzxma03', '工资项目编号', 'a03', 'a03', 'a03', '1', '1'), ('gzxma04', '工资项目编号', 'a04', 'a04', 'a04', '1', '1'), ('gzxma05', '工资项目编号', 'a05', 'a05', 'a05', '1', '1'),
  ('gzxma06', '工资项目编号', 'a06', 'a06', 'a06', '1', '1'), ('gzxma07', '工资项目编号', 'a07', 'a07', 'a07', '1', '1'), ('gzxma08', '工资项目编号', 'a08', 'a08', 'a08', '1', '1'), ('gzxma09', '工资项目编号', 'a09', 'a09', 'a09', '1', '1'), ('gzxma10', '工资项目编号', 'a10', 'a10', 'a10', '1', '1'),
  ('gzxma11', '工资项目编号', 'a11', 'a11', 'a11', '1', '1'), ('gzxma12', '工资项目编号', 'a12', 'a12', 'a12', '1', '1'), ('gzxma13', '工资项目编号', 'a13', 'a13', 'a13', '1', '1'), ('gzxma14', '工资项目编号', 'a14', 'a14', 'a14', '1', '1'), ('gzxma15', '工资项目编号', 'a15', 'a15', 'a15', '1', '1'),
  ('gzxma16', '工资项目编号', 'a16', 'a16', 'a16', '1', '1'), ('gzxma17', '工资项目编号', 'a17', 'a17', 'a17', '1', '1'), ('gzxma18', '工资项目编号', 'a18', 'a18', 'a18', '1', '1'), ('gzxma19', '工资项目编号', 'a19', 'a19', 'a19', '1', '1'), ('gzxma20', '工资项目编号', 'a20', 'a20', 'a20', '1', '1'),
  ('gzxmb01', '工资项目编号', 'b01', 'b01', 'b01', '1', '1'), ('gzxmb02', '工资项目编号', 'b02', 'b02', 'b02', '1', '1'), ('gzxmb03', '工资项目编号', 'b03', 'b03', 'b03', '1', '1'), ('gzxmb04', '工资项目编号', 'b04', 'b04', 'b04', '1', '1'), ('gzxmb05', '工资项目编号', 'b05', 'b05', 'b05', '1', '1'),
  ('gzxmb06', '工资项目编号', 'b06', 'b06', 'b06', '1', '1'), ('gzxmb07', '工资项目编号', 'b07', 'b07', 'b07', '1', '1'), ('gzxmb08', '工资项目编号', 'b08', 'b08', 'b08', '1', '1'), ('gzxmb09', '工资项目编号', 'b09', 'b09', 'b09', '1', '1'), ('gzxmb10', '工资项目编号', 'b10', 'b10', 'b10', '1', '1'),
  ('gzxmb11', '工资项目编号', 'b11', 'b11', 'b11', '1', '1'), ('gzxmb12', '工资项目编号', 'b12', 'b12', 'b12', '1', '1'), ('gzxmb13', '工资项目编号', 'b13', 'b13', 'b13', '1', '1'), ('gzxmb14', '工资项目编号', 'b14', 'b14', 'b14', '1', '1'), ('gzxmb15', '工资项目编号', 'b15', 'b15', 'b15', '1', '1'),
  ('gzxmb16', '工资项目编号', 'b16', 'b16', 'b16', '1', '1'), ('gzxmb17', '工资项目编号', 'b17', 'b17', 'b17', '1', '1'), ('gzxmb18', '工资项目编号', 'b18', 'b18', 'b18', '1', '1'), ('gzxmb19', '工资项目编号', 'b19', 'b19', 'b19', '1', '1'), ('gzxmb20', '工资项目编号', 'b20', 'b20', 'b20', '1', '1'),
  ('gzxmc01', '工资项目编号', 'c01', 'c01', 'c01', '1', '1'), ('gzxmc02', '工资项目编号', 'c02', 'c02', 'c02', '1', '1'), ('gzxmc03', '工资项目编号', 'c03', 'c03', 'c03', '1', '1'), ('gzxmc04', '工资项目编号', 'c04', 'c04', 'c04', '1', '1'), ('gzxmc05', '工资项目编号', 'c05', 'c05', 'c05', '1', '1'),
  ('gzxmc06', '工资项目编号', 'c06', 'c06', 'c06', '1', '1'), ('gzxmc07', '工资项目编号', 'c07', 'c07', 'c07', '1', '1'), ('gzxmc08', '工资项目编号', 'c08', 'c08', 'c08', '1', '1'), ('gzxmc09', '工资项目编号', 'c09', 'c09', 'c09', '1', '1'), ('gzxmc10', '工资项目编号', 'c10', 'c10', 'c10', '1', '1'),
  ('gzxmc11', '工资项目编号', 'c11', 'c11', 'c11', '1', '1'), ('gzxmc12', '工资项目编号', 'c12', 'c12', 'c12', '1', '1'), ('gzxmc13', '工资项目编号', 'c13', 'c13', 'c13', '1', '1'), ('gzxmc14', '工资项目编号', 'c14', 'c14', 'c14', '1', '1'), ('gzxmc15', '工资项目编号', 'c15', 'c15', 'c15', '1', '1'),
  ('gzxmc16', '工资项目编号', 'c16', 'c16', 'c16', '1', '1'), ('gzxmc17', '工资项目编号', 'c17', 'c17', 'c17', '1', '1'), ('gzxmc18', '工资项目编号', 'c18', 'c18', 'c18', '1', '1'), ('gzxmc19', '工资项目编号', 'c19', 'c19', 'c19', '1', '1'), ('gzxmc20', '工资项目编号', 'c20', 'c20', 'c20', '1', '1');
-- the code list that the code-type tree and the roles' rights tree link to (OptionTreeBuilder, RoleMenuTreeBuilder) under
-- the module id they name: the list of xt_option_code that the first run generates, with the admin's right to it
insert into xt_modul (id, modul_name, link_addr, pk_index, display_bill_id, display_bill_type, modul_type, xtbz, table_name) values ('Bill_List_XT_M146', '代码查询', '/emadmin/jsp/common/list.jsp', '0', 'xt_option_code_list', '1', '3', '0', 'xt_option_code');
insert into xt_qxz_qx (id, qxz_id, modul_id, data_qx) values ('Bill_List_XT_M146_admin', 'admin', 'Bill_List_XT_M146', '4');
