/*
 * Turns message keys into display text through one shared ResourceBundle that is loaded on first
 * use and then kept in a static field. Each public constant is the text of one key, written as a
 * dotted prefix and suffix, and callers pass a constant to one of the two getMessage overloads.
 * The single-argument overload returns the bundle text unchanged. The varargs overload also fills
 * MessageFormat placeholders from its arguments. Both overloads share the cached bundle, so
 * whichever is called first does the loading, and both return a fixed fallback string built from
 * the key instead of throwing.
 */
package com.zallador.ada.reptor.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Holds only static members, so callers use it as
 * MessageManager.getMessage(MessageManager.Engine_Up) and never need an instance.
 */
public class MessageManager
{
	/**
	 * Each constant's value is its field name with the first underscore replaced by a dot, such as
	 * Engine_Up and "Engine.Up". Only the string value is looked up, so a field can be renamed
	 * freely, but changing a value needs a matching key in the bundle. Otherwise getString fails
	 * and callers get the fallback text.
	 */
	public static final String Engine_Up			= "Engine.Up";
	public static final String Engine_Debug		= "Engine.Debug";
	public static final String Engine_Version		= "Engine.Version";
	public static final String Engine_Shutdown	= "Engine.Shutdown";
	public static final String Engine_Maindown	= "Engine.Maindown";
	public static final String Engine_Opmsg		= "Engine.Opmsg";
	public static final String Engine_Invmsg		= "Engine.Invmsg";
	public static final String Engine_Notarg		= "Engine.Notarg";
	public static final String Engine_Operr		= "Engine.Operr";
	public static final String Engine_Opmsgerr	= "Engine.Opmsgerr";
	public static final String Engine_Retry0		= "Engine.Retry0";
	public static final String Engine_Dbwait		= "Engine.Dbwait";
	public static final String Engine_Retry		= "Engine.Retry";
	public static final String Engine_Transnull	= "Engine.Transnull";
	public static final String Engine_Commit		= "Engine.Commit";
	public static final String Engine_Ivp			= "Engine.Ivp";
	public static final String Engine_Received	= "Engine.Received";
	public static final String Engine_Unknown		= "Engine.Unknown";
	public static final String Engine_Convert		= "Engine.Convert";
	public static final String Engine_Messages	= "Engine.Messages";
	public static final String Engine_XMLcapture	= "Engine.XMLcapture";
	public static final String Engine_Unprocessed = "Engine.Unprocessed";
	public static final String Engine_RetrySucceed = "Engine.RetrySucceed";
	public static final String Engine_License		= "Engine.License";
	public static final String Engine_CodePage	= "Engine.CodePage";
	public static final String Engine_UnknownCP	= "Engine.UnknownCP";
	public static final String Engine_ReceiveMsg	= "Engine.ReceiveMsg";
	
	/**
	 * Constants are grouped by the prefix before the dot. Lookups are case-sensitive and match the
	 * whole key, so each string has to match its bundle entry exactly.
	 */
	public static final String License_Error		= "License.Error";
	public static final String License_Expiration = "License.Expiration";

	/**
	 * The blank lines inside the Srvlet and Sqldbs prefixes split each prefix into separate blocks
	 * of keys. All the blocks resolve through the same bundle, so the split has no effect on
	 * lookup.
	 */
	public static final String Srvlet_Testdbs		= "Srvlet.Testdbs";
	public static final String Srvlet_Dbinfo		= "Srvlet.Dbinfo";
	public static final String Srvlet_Connectors	= "Srvlet.Connectors";
	public static final String Srvlet_Port			= "Srvlet.Port";
	public static final String Srvlet_Shutdown	= "Srvlet.Shutdown";
	public static final String Srvlet_Down			= "Srvlet.Down";
	
	public static final String Srvlet_TestDbConn		= "Srvlet.TestDbConn";
	public static final String Srvlet_TestDbDone		= "Srvlet.TestDbDone";
	public static final String Srvlet_JmsInfo	 		= "Srvlet.JmsInfo";
	public static final String Srvlet_TestJmsDone		= "Srvlet.TestJmsDone";
	public static final String Srvlet_GenericInfo		= "Srvlet.GenericInfo";
	public static final String Srvlet_TestGenericDone	= "Srvlet.TestGenericDone";
	public static final String Srvlet_AdabasInfo		= "Srvlet.AdabasInfo";
	public static final String Srvlet_TestAdabasDone	= "Srvlet.TestAdabasDone";
	
	/**
	 * These keys work the same way as every other group: each value is passed unchanged to
	 * ResourceBundle.getString.
	 */
	public static final String Broker_Up			= "Broker.Up";
	public static final String Broker_Shutdown	= "Broker.Shutdown";
	public static final String Broker_Down			= "Broker.Down";
	public static final String Broker_Closed		= "Broker.Closed";
	public static final String Broker_Rollback	= "Broker.Rollback";
	public static final String Broker_Newsize		= "Broker.Newsize";
	public static final String Broker_Senderr		= "Broker.Senderr";
	public static final String Broker_Error		= "Broker.Error";
	public static final String Broker_Stack		= "Broker.Stack";
	public static final String Broker_Recverr		= "Broker.Recverr";
	public static final String Broker_Cause		= "Broker.Cause";
	public static final String Broker_Logonerr	= "Broker.Logonerr";
	public static final String Broker_Trcopenerr	= "Broker.Trcopenerr";
	public static final String Broker_Trclevel	= "Broker.Trclevel";
	public static final String Broker_Recvdata	= "Broker.Recvdata";
	public static final String Broker_Commitexp	= "Broker.Commitexp";
	public static final String Broker_Rollbckexp	= "Broker.Rollbckexp";
	public static final String Broker_Deregerr	= "Broker.Deregerr";
	public static final String Broker_Nouserid	= "Broker.Nouserid";
	public static final String Broker_Notoken		= "Broker.Notoken";

	/**
	 * The suffixes in this block are mixed case, such as Receive and ISstart, and must appear in
	 * the bundle with that same casing.
	 */
	public static final String Urbsmg_Receive		= "Urbsmg.Receive";
	public static final String Urbsmg_ISstart		= "Urbsmg.ISstart";
	public static final String Urbsmg_IScomplete	= "Urbsmg.IScomplete";
	public static final String Urbsmg_ISreject	= "Urbsmg.ISreject";
	public static final String Urbsmg_Substatus	= "Urbsmg.Substatus";
	public static final String Urbsmg_Repstart	= "Urbsmg.Repstart";
	public static final String Urbsmg_Represtart	= "Urbsmg.Represtart";
	public static final String Urbsmg_Repterm		= "Urbsmg.Repterm";
	public static final String Urbsmg_Repdeac		= "Urbsmg.Repdeac";
	public static final String Urbsmg_Repreac		= "Urbsmg.Repreac";
	public static final String Urbsmg_Repprior	= "Urbsmg.Repprior";
	public static final String Urbsmg_Replost		= "Urbsmg.Replost";
	public static final String Urbsmg_Reprplst	= "Urbsmg.Reprplst";
	public static final String Urbsmg_Reprplend	= "Urbsmg.Reprplend";
	public static final String Urbsmg_Reprefresh	= "Urbsmg.Reprefresh";
	public static final String Urbsmg_Replupdst	= "Urbsmg.Replupdst";
	public static final String Urbsmg_Replupdend	= "Urbsmg.Replupdend";
	public static final String Urbsmg_Reploadend	= "Urbsmg.Reploadend";
	public static final String Urbsmg_Reperrmsg	= "Urbsmg.Reperrmsg";
	public static final String Urbsmg_Reperropp	= "Urbsmg.Reperropp";
	public static final String Urbsmg_Dbidfnrerr	= "Urbsmg.Dbidfnrerr";
	public static final String Urbsmg_Rcvlods		= "Urbsmg.Rcvlods";
	public static final String Urbsmg_Rcvunknown	= "Urbsmg.Rcvunknown";
	public static final String Urbsmg_RepUtility	= "Urbsmg.RepUtility";
	
	/**
	 * The suffixes here are all lowercase, and the lookup keeps them lowercase, so "Urbsmg.c5da"
	 * and "Urbsmg.C5da" would be two different keys.
	 */
	public static final String Urbsmg_c5da			= "Urbsmg.c5da";
	public static final String Urbsmg_savs			= "Urbsmg.savs";
	public static final String Urbsmg_save			= "Urbsmg.save";
	public static final String Urbsmg_ress		 	= "Urbsmg.ress";
	public static final String Urbsmg_rese			= "Urbsmg.rese";
	public static final String Urbsmg_clos		 	= "Urbsmg.clos";
	public static final String Urbsmg_open 	 	= "Urbsmg.open";
	public static final String Urbsmg_asec			= "Urbsmg.asec";
	public static final String Urbsmg_slon			= "Urbsmg.slon";
	public static final String Urbsmg_slof			= "Urbsmg.slof";
	public static final String Urbsmg_sldo			= "Urbsmg.sldo";
	public static final String Urbsmg_sldf			= "Urbsmg.sldf";
	public static final String Urbsmg_slds		 	= "Urbsmg.slds";
	public static final String Urbsmg_sldr			= "Urbsmg.sldr";
	public static final String Urbsmg_sldd			= "Urbsmg.sldd";
	public static final String Urbsmg_dful			= "Urbsmg.dful";
	public static final String Urbsmg_derr			= "Urbsmg.derr";
	public static final String Urbsmg_dbco	 	= "Urbsmg.dbco";
	public static final String Urbsmg_dbdi		 	= "Urbsmg.dbdi";
	public static final String Urbsmg_dbnp			= "Urbsmg.dbnp";
	public static final String Urbsmg_dcmp			= "Urbsmg.dcmp";
	public static final String Urbsmg_refg	 	= "Urbsmg.refg";
	public static final String Urbsmg_iqop	 	= "Urbsmg.iqop";
	public static final String Urbsmg_iqcl			= "Urbsmg.iqcl";
	public static final String Urbsmg_rsta			= "Urbsmg.rsta";
	public static final String Urbsmg_sltn			= "Urbsmg.sltn";
	public static final String Urbsmg_slti			= "Urbsmg.slti";

	/**
	 * If one of these keys is missing from the bundle, callers get the same ART0202E fallback line
	 * as when the bundle itself cannot be loaded.
	 */
	public static final String Webdav_Save				= "Webdav.Save";
	public static final String Webdav_Notfound		= "Webdav.Notfound";
	public static final String Webdav_Retry			= "Webdav.Retry";
	public static final String Webdav_Error			= "Webdav.Error";
	public static final String Webdav_Noaccess		= "Webdav.Noaccess";
	public static final String Webdav_Cache			= "Webdav.Cache";
	public static final String Webdav_Generic			= "Webdav.Generic";
	public static final String Webdav_Xslt				= "Webdav.Xslt";
	public static final String Webdav_Table			= "Webdav.Table";
	public static final String Webdav_Schema			= "Webdav.Schema";
	public static final String Webdav_Saveerr			= "Webdav.Saveerr";
	public static final String Webdav_Manage			= "Webdav.Manage";
	public static final String Webdav_Collection		= "Webdav.Collection";
	public static final String Webdav_Retrywrite		= "Webdav.Retrywrite";
	public static final String Webdav_Failwrite		= "Webdav.Failwrite";
	public static final String Webdav_Status			= "Webdav.Status";
	public static final String Webdav_Collectionerr	= "Webdav.Collectionerr";
	
	/**
	 * Whether a lookup uses formatting depends only on which getMessage overload the caller picks,
	 * not on the key.
	 */
	public static final String Source_Down				= "Source.Down";
	public static final String Source_Wait				= "Source.Wait";
	public static final String Source_Retry0			= "Source.Retry0";
	public static final String Source_Retry			= "Source.Retry";
	public static final String Source_Nolisten		= "Source.Nolisten";
	public static final String Source_Messagenull	= "Source.Messagenull";
	public static final String Source_Typeerr			= "Source.Typeerr";
	public static final String Source_Capture			= "Source.Capture";

	/**
	 * Three keys share this prefix. They are looked up like all the others, with no special
	 * handling.
	 */
	public static final String Metric_Display		= "Metric.Display";
	public static final String Metric_KeyRes		= "Metric.KeyRes";
	public static final String Metric_KeyMet		= "Metric.KeyMet";

	public static final String Proces_Failed		= "Proces.Failed";
	public static final String Proces_Test			= "Proces.Test";
	public static final String Proces_Retry		= "Proces.Retry";

	/**
	 * The constants form a flat namespace. Two fields with the same string value would both
	 * resolve to the same bundle entry.
	 */
	public static final String System_Cause		= "System.Cause";
	public static final String System_Stack		= "System.Stack";
	public static final String System_Xml			= "System.Xml";
	public static final String System_Xslt			= "System.Xslt";
	public static final String System_XmlNewLine	= "System.XmlNewLine";
	public static final String System_Transerr		= "System.Transerr";
	public static final String System_Anomaly		= "System.Anomaly";
	public static final String System_AnomItoDI	= "System.AnomItoDI";
	public static final String System_AnomErrCnt	= "System.AnomErrCnt";

	public static final String Filesy_Dirin		= "Filesy.Dirin";
	public static final String Filesy_Path			= "Filesy.Path";
	public static final String Filesy_Nodir		= "Filesy.Nodir";
	public static final String Filesy_Closing		= "Filesy.Closing";
	public static final String Filesy_Readfile	= "Filesy.Readfile";
	public static final String Filesy_Down			= "Filesy.Down";
	public static final String Filesy_Rollback	= "Filesy.Rollback";
	public static final String Filesy_Nofile		= "Filesy.Nofile";
	public static final String Filesy_Complete	= "Filesy.Complete";

	/**
	 * The Sqldbs prefix spans the four blocks from here to TransAdjustOFF. The bundle needs an
	 * entry for every key that callers actually look up.
	 */
	public static final String Sqldbs_Rollback			= "Sqldbs.Rollback";
	public static final String Sqldbs_Commands			= "Sqldbs.Commands";
	public static final String Sqldbs_Nofile				= "Sqldbs.Nofile";
	public static final String Sqldbs_Testfail			= "Sqldbs.Testfail";
	public static final String Sqldbs_Noconn				= "Sqldbs.Noconn";
	public static final String Sqldbs_Nometa				= "Sqldbs.Nometa";
	public static final String Sqldbs_Tableerr			= "Sqldbs.Tableerr";
	public static final String Sqldbs_Continue			= "Sqldbs.Continue";
	public static final String Sqldbs_TableNotFound		= "Sqldbs.TableNotFound";
	public static final String Sqldbs_Createindex			= "Sqldbs.Createindex";
	
	public static final String Sqldbs_Datasourceerr	= "Sqldbs.Datasourceerr";
	public static final String Sqldbs_Metadataerr	= "Sqldbs.Metadataerr";
	public static final String Sqldbs_Sybaseerr		= "Sqldbs.Sybaseerr";
	public static final String Sqldbs_Typeerr			= "Sqldbs.Typeerr";
	public static final String Sqldbs_Pkerr			= "Sqldbs.Pkerr";
	public static final String Sqldbs_Colerr			= "Sqldbs.Colerr";
	public static final String Sqldbs_Contexterr		= "Sqldbs.Contexterr";
	public static final String Sqldbs_Nocontext		= "Sqldbs.Nocontext";
	public static final String Sqldbs_Drivererr		= "Sqldbs.Drivererr";
	public static final String Sqldbs_Connecterr		= "Sqldbs.Connecterr";
	public static final String Sqldbs_Dupcolumn		= "Sqldbs.Dupcolumn";

	public static final String Sqldbs_Statementerr	= "Sqldbs.Statementerr";
	public static final String Sqldbs_Connectfail		= "Sqldbs.Connectfail";
	public static final String Sqldbs_Nobatch			= "Sqldbs.Nobatch";
	public static final String Sqldbs_Nocommit		= "Sqldbs.Nocommit";
	public static final String Sqldbs_Nostatement	= "Sqldbs.Nostatement";
	public static final String Sqldbs_Errorcontinue	= "Sqldbs.Errorcontinue";
	public static final String Sqldbs_Errorcommand	= "Sqldbs.Errorcommand";
	public static final String Sqldbs_Nosupport		= "Sqldbs.Nosupport";
	public static final String Sqldbs_Updateerr		= "Sqldbs.Updateerr";
	public static final String Sqldbs_Nokey			= "Sqldbs.Nokey";
	public static final String Sqldbs_Inserterr		= "Sqldbs.Inserterr";
	public static final String Sqldbs_CommandFailed	= "Sqldbs.CommandFailed";
	public static final String Sqldbs_CommandReason	= "Sqldbs.CommandReason";
	public static final String Sqldbs_SyncDDL			= "Sqldbs.SyncDDL";

	public static final String Sqldbs_Altererr 		= "Sqldbs.Altererr";
	public static final String Sqldbs_Altermsg		= "Sqldbs.Altermsg";
	public static final String Sqldbs_Alterwrn		= "Sqldbs.Alterwrn";
	public static final String Sqldbs_AddColumnerr 	= "Sqldbs.AddColumnerr";
	public static final String Sqldbs_AddColumnmsg	= "Sqldbs.AddColumnmsg";
	public static final String Sqldbs_AddColumnwrn	= "Sqldbs.AddColumnwrn";
	public static final String Sqldbs_PrimaryKeyErr	= "Sqldbs.PrimaryKeyErr";
	public static final String Sqldbs_Response		= "Sqldbs.Response";
	public static final String Sqldbs_TransIngored	= "Sqldbs.TransIngored";
	public static final String Sqldbs_TransCacheDis	= "Sqldbs.TransCacheDis";
	public static final String Sqldbs_TransAdjustON	= "Sqldbs.TransAdjustON";
	public static final String Sqldbs_TransAdjustOFF= "Sqldbs.TransAdjustOFF";

	/**
	 * The Sqlldr keys continue past the next blank line without a break in the naming. Lookup
	 * treats both blocks the same way.
	 */
	public static final String Sqlldr_Prefix			= "Sqlldr.Prefix";
	public static final String Sqlldr_Complete		= "Sqlldr.Complete";
	public static final String Sqlldr_Failed			= "Sqlldr.Failed";
	public static final String Sqlldr_Exception		= "Sqlldr.Exception";
	public static final String Sqlldr_Notable 		= "Sqlldr.Notable";
	public static final String Sqlldr_Stream			= "Sqlldr.Stream";
	public static final String Sqlldr_Nocontrol		= "Sqlldr.Nocontrol";
	public static final String Sqlldr_Nostream		= "Sqlldr.Nostream";
	public static final String Sqlldr_Noout			= "Sqlldr.Noout";
	public static final String Sqlldr_Streamchange	= "Sqlldr.Streamchange";
	public static final String Sqlldr_Noloader		= "Sqlldr.Noloader";
	public static final String Sqlldr_Running			= "Sqlldr.Running";
	public static final String Sqlldr_Command			= "Sqlldr.Command";
	public static final String Sqlldr_Createthtread	= "Sqlldr.Createthtread";
	public static final String Sqlldr_Inserttable	= "Sqlldr.Inserttable";
	public static final String Sqlldr_ISstart			= "Sqlldr.ISstart";
	public static final String Sqlldr_Starterr		= "Sqlldr.Starterr";
	public static final String Sqlldr_Controlerr		= "Sqlldr.Controlerr";
	public static final String Sqlldr_Logerr			= "Sqlldr.Logerr";
	public static final String Sqlldr_Baderr			= "Sqlldr.Baderr";
	public static final String Sqlldr_Discerr			= "Sqlldr.Discerr";
	public static final String Sqlldr_Outerr			= "Sqlldr.Outerr";
	public static final String Sqlldr_Loaderr			= "Sqlldr.Loaderr";
	public static final String Sqlldr_Testok			= "Sqlldr.Testok";
	public static final String Sqlldr_Testno			= "Sqlldr.Testno";
	public static final String Sqlldr_Xsltworker		= "Sqlldr.Xsltworker";
	public static final String Sqlldr_Enverr			= "Sqlldr.Enverr";
	public static final String Sqlldr_Dbsupport		= "Sqlldr.Dbsupport";
	public static final String Sqlldr_Noworker		= "Sqlldr.Noworker";
	public static final String Sqlldr_Nothread		= "Sqlldr.Nothread";
	public static final String Sqlldr_Nopipe			= "Sqlldr.Nopipe";
	public static final String Sqlldr_Tostream		= "Sqlldr.Tostream";
	public static final String Sqlldr_OutErr			= "Sqlldr.OutErr";
	public static final String Sqlldr_Parseerr		= "Sqlldr.Parseerr";
	
	public static final String Sqlldr_Senderr			= "Sqlldr.Senderr";
	public static final String Sqlldr_Baseerr			= "Sqlldr.Baseerr";
	public static final String Sqlldr_CannotStream	= "Sqlldr.CannotStream";
	public static final String Sqlldr_ThreadDie		= "Sqlldr.ThreadDie";
	public static final String Sqlldr_Webdav			= "Sqlldr.Webdav";
	public static final String Sqlldr_FmtErr			= "Sqlldr.FmtErr";
	public static final String Sqlldr_ServiceName	= "Sqlldr.ServiceName";
	public static final String Sqlldr_NoServiceName	= "Sqlldr.NoServiceName";

	/**
	 * Short groups like this one follow the same prefix-dot-suffix form as the larger ones.
	 */
	public static final String Transf_Displayfile	= "Transf.Displayfile";
	public static final String Transf_Convert			= "Transf.Convert";

	public static final String Conman_Shutdown		= "Conman.Shutdown";
	public static final String Conman_Notified		= "Conman.Notified";
	public static final String Conman_Wait				= "Conman.Wait";
	public static final String Conman_Down				= "Conman.Down";

	public static final String Engman_Shutdown		= "Engman.Shutdown";
	public static final String Engman_Notified		= "Engman.Notified";
	public static final String Engman_Wait				= "Engman.Wait";
	public static final String Engman_Down				= "Engman.Down";

	/**
	 * These keys are looked up exactly like those under any other prefix.
	 */
	public static final String Config_Notnum			= "Config.Notnum";
	public static final String Config_NotSeconds		= "Config.NotSeconds";
	public static final String Config_Nottf			= "Config.Nottf";

	public static final String Mqsibm_Notrace			= "Mqsibm.Notrace";
	public static final String Mqsibm_Rollbackerr	= "Mqsibm.Rollbackerr";
	public static final String Mqsibm_Logonerr		= "Mqsibm.Logonerr";
	public static final String Mqsibm_Logonhost		= "Mqsibm.Logonhost";
	public static final String Mqsibm_Logonque		= "Mqsibm.Logonque";
	public static final String Mqsibm_Connecterr		= "Mqsibm.Connecterr";
	public static final String Mqsibm_Receiveerr		= "Mqsibm.Receiveerr";
	public static final String Mqsibm_Commiterr		= "Mqsibm.Commiterr";
	public static final String Mqsibm_Senderr			= "Mqsibm.Senderr";
	public static final String Mqsibm_Closeerr		= "Mqsibm.Closeerr";

	public static final String Procss_Notarget		= "Procss.Notarget";
	public static final String Procss_Nooperation	= "Procss.Nooperation";
	public static final String Procss_Invalidop		= "Procss.Invalidop";
	public static final String Procss_Nosoapradio	= "Procss.Nosoapradio";
	
	/**
	 * Six Jms keys, all resolved by the same getString call as the rest.
	 */
	public static final String Jms_FactoryWrongType	= "Jms.FactoryWrongType";
	public static final String Jms_FactoryNotFound	= "Jms.FactoryNotFound";
	public static final String Jms_FactoryError		= "Jms.FactoryError";
	public static final String Jms_DestWrongType		= "Jms.DestWrongType";
	public static final String Jms_DestNotFound		= "Jms.DestNotFound";
	public static final String Jms_DestError			= "Jms.DestError";
	
	/**
	 * This is the last group. The field right after it is the only non-constant state in the
	 * class.
	 */
	public static final String Adabas_CreateErr		= "Adabas.CreateErr";
	public static final String Adabas_CreateOk		= "Adabas.CreateOk";
	public static final String Adabas_DropErr			= "Adabas.DropErr";
	public static final String Adabas_DropOk			= "Adabas.DropOk";
	public static final String Adabas_MissingFile	= "Adabas.MissingFile";
	public static final String Adabas_WrongIndex		= "Adabas.WrongIndex";
	public static final String Adabas_DuplicateField= "Adabas.DuplicateField";
	public static final String Adabas_TooManyDBID	= "Adabas.TooManyDBID";
	public static final String Adabas_OpenErr			= "Adabas.OpenErr";
	
	/**
	 * Null until the first successful getBundle call, after which both overloads reuse it. If
	 * loading throws, the field stays null, so the next call tries to load the bundle again
	 * instead of remembering the failure. Because the bundle is cached once, it keeps the locale
	 * that was the default when it was first loaded, and later changes to the default locale do
	 * not reach it.
	 */
	private static ResourceBundle oResources = null;
	
	/**
	 * Returns the bundle text for msgKey with no placeholder substitution, so any text such as {0}
	 * in the stored pattern comes back literally. A call with only a key resolves to this overload
	 * rather than the varargs one. Any exception, including a missing key or a null key, is
	 * reported the same way: the stack trace is printed and the method returns the ART0202E line
	 * containing the key.
	 */
	public static String getMessage(String msgKey)
	{
		String sMessage = null;
		
		try
		{
			// The null check is what makes loading lazy. Only the first call that gets here with
			// the field unset goes to getBundle, and later calls skip straight to the key lookup.
			if (oResources == null)
			{
			    // The base name is fully qualified. getBundle searches for a properties file or
			    // class of that name for the default locale, then falls back to the base bundle,
			    // and throws MissingResourceException if none is found. That exception lands in
			    // the catch below.
			    oResources = ResourceBundle.getBundle("com.zallador.ada.reptor.messages.ArtMessages1");
			}
				
			// getString also throws for an unknown key, for a value that is not a String, and for
			// a null key. All three cases go to the same catch as a failed load.
			sMessage = oResources.getString(msgKey);
		}
		catch(Exception ex)
		{
			// The trace goes to standard error, so a failure both prints a trace and returns the
			// fallback text without any exception reaching the caller.
			ex.printStackTrace();
			// The fallback names the key but says nothing about which step failed. For example, a
			// missing key Engine.Up returns "ART0202E: Unable to load Resource Bundle; Message:
			// (Engine.Up)", even when the bundle itself loaded.
			sMessage = "ART0202E: Unable to load Resource Bundle; Message: (" + msgKey + ")";
		}
		
		return sMessage;	
	}

	/**
	 * Looks up the pattern the same way as the single-argument overload, then substitutes msgData
	 * into its {n} placeholders. For a stored pattern "Retry {0} of {1}" and arguments 2 and 5,
	 * the result is "Retry 2 of 5". Placeholders with no matching argument stay in the text as
	 * {n}, and extra arguments are ignored.
	 */
	public static String getMessage(String msgKey, Object... msgData)
	{
		String sMessage = null;
		String sFormatted = null;
		
		try
		{
			if (oResources == null)
			{
			    oResources = ResourceBundle.getBundle("com.zallador.ada.reptor.messages.ArtMessages1");
			}
				
			// The same shared field and lookup as the other overload, so the first call to either
			// overload loads the bundle for both.
			sMessage = oResources.getString(msgKey);
   		// MessageFormat treats a single quote as an escape, so a pattern containing one must
   		// double it to show it. Numbers and dates are formatted using the default locale, so 1234
   		// may come out as "1,234". A malformed pattern throws IllegalArgumentException, which the
   		// catch below turns into the fallback.
   		sFormatted = MessageFormat.format(sMessage, msgData);
		}
		catch(Exception ex)
		{
			// Every failure returns the same fallback, whether loading, lookup or formatting
			// failed. None of msgData appears in the returned text, only the key.
			ex.printStackTrace();
			sFormatted = "ART0202E: Unable to load Resource Bundle; Message: (" + msgKey + ")";
		}
		
		return sFormatted;	
	}
}
