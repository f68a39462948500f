/*
 * Owns the app's single SQLite database through ORMLite and runs its schema lifecycle. BaseDao
 * gets each Dao from the one instance that getInstance returns, so all DAOs share one connection
 * source. onCreate builds 28 entity tables on a fresh database. onUpgrade rebuilds a subset when
 * moving from version 1 and removes a saved preference. ClearAllTable and ClearBusinessTable
 * delete rows without dropping tables, and together they cover the same 28 tables that onCreate
 * builds.
 */
package com.daldenix.vtecsalemaster.Widget.ORM;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Category;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompanyHistory;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareFields;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareValue;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Cutting_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Introductions;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecCondition;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecHideItems;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Marks;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Panoramic;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Pivot;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.PresentSelectTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecCondition;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SpecUpdataTime;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SuccessCase;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes Android call onUpgrade with the stored version as oldVersion. Each new
     * version needs a matching case there.
     */
    private static final int DB_VERSION = 2;
    /**
     * Changing the file name opens a new, empty database file instead of migrating the old one.
     */
    private static final String DB_NAME = "VTEC.DB";
    /**
     * Created lazily by getInstance and then kept in this static field for the life of the
     * process.
     */
    private static DBHelper instance;
    /**
     * The "VTEC_Account" preferences, opened here so that onUpgrade can remove an entry from them.
     */
    private SharedPreferences sharedPreferences;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Mode 0 is Context.MODE_PRIVATE. The preferences come from the context passed on the
        // first getInstance call.
        sharedPreferences = context.getSharedPreferences("VTEC_Account", 0);
    }

    /**
     * Double-checked locking. The outer check skips the lock once the helper exists. The inner
     * check stops two threads that both saw null from building two helpers. Contexts passed after
     * the first call are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized(DBHelper.class){
                if (instance == null) {
                    instance = new DBHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Android calls this only when the database file does not exist yet. createTableIfNotExists
     * makes each step harmless if its table is already there. A thrown SQLException stops creation
     * at that table, so the tables after it are not built, and the error is only printed.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try{
            // A new entity class must be listed here for fresh installs, and in onUpgrade for
            // existing installs, because onCreate does not run on upgrade.
            TableUtils.createTableIfNotExists(connectionSource, Machine.class);
            TableUtils.createTableIfNotExists(connectionSource, Series.class);
            TableUtils.createTableIfNotExists(connectionSource, ProcessLine.class);
            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, Pivot.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsTable.class);
            TableUtils.createTableIfNotExists(connectionSource, CompanyHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, SuccessCase.class);
            TableUtils.createTableIfNotExists(connectionSource, Attachment.class);
            TableUtils.createTableIfNotExists(connectionSource, FileTable.class);
            TableUtils.createTableIfNotExists(connectionSource, PresentSelectTable.class);
            TableUtils.createTableIfNotExists(connectionSource, StaffRecordTable.class);
            TableUtils.createTableIfNotExists(connectionSource, StaffRepairTable.class);
            TableUtils.createTableIfNotExists(connectionSource, Comment.class);
            TableUtils.createTableIfNotExists(connectionSource, CompareFields.class);
            TableUtils.createTableIfNotExists(connectionSource, CompareValue.class);
            TableUtils.createTableIfNotExists(connectionSource, SpecUpdataTime.class);
            TableUtils.createTableIfNotExists(connectionSource, ProcessSpecContent.class);
            TableUtils.createTableIfNotExists(connectionSource, ProcessSpecCondition.class);
            TableUtils.createTableIfNotExists(connectionSource, MachineSpecHideItems.class);
            TableUtils.createTableIfNotExists(connectionSource, MachineSpecSelected.class);
            TableUtils.createTableIfNotExists(connectionSource, Document_Table.class);
            TableUtils.createTableIfNotExists(connectionSource, Cutting_Table.class);
            TableUtils.createTableIfNotExists(connectionSource, Introductions.class);
            TableUtils.createTableIfNotExists(connectionSource, Display.class);
            TableUtils.createTableIfNotExists(connectionSource, Marks.class);
            TableUtils.createTableIfNotExists(connectionSource, Panoramic.class);
            TableUtils.createTableIfNotExists(connectionSource, BusinessFilesTable.class);
        }
        catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs when the stored version is below DB_VERSION. For version 1 to 2 it drops and recreates
     * the listed tables, so their rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.v("DBLog", "onUpgrade oldversion: " + oldVersion + " ,newversion: " + newVersion);
        switch(oldVersion){
            // There is no break, so a case for version 2 added below would also run when upgrading
            // from 1. Cases must therefore stay in ascending version order.
            case 1:
                try {
                    //清掉ApiUpdateJSON string
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // apply writes to disk asynchronously, but the key leaves the in-memory
                    // preferences at once.
                    editor.remove("ApiUpdateJSON");
                    editor.apply();
                    //清掉几张表，重新建造
                    TableUtils.dropTable(connectionSource, SpecUpdataTime.class, true);
                    // MachineSpecCondition and MachineSpecContent are dropped and not recreated
                    // below, which matches onCreate, where neither is created.
                    TableUtils.dropTable(connectionSource, MachineSpecCondition.class, true);
                    TableUtils.dropTable(connectionSource, MachineSpecContent.class, true);
                    TableUtils.dropTable(connectionSource, Introductions.class, true);
                    TableUtils.dropTable(connectionSource, Marks.class, true);
                    TableUtils.dropTable(connectionSource, Machine.class, true);
                    TableUtils.dropTable(connectionSource, ProcessLine.class, true);
                    TableUtils.dropTable(connectionSource, StaffRecordTable.class, true);
                    TableUtils.dropTable(connectionSource, StaffRepairTable.class, true);
                    // Recreating after the drop gives these tables the columns of the current
                    // entity classes. ProcessSpecContent, ProcessSpecCondition and
                    // MachineSpecHideItems are created but not dropped, so any existing rows in
                    // them are kept.
                    TableUtils.createTableIfNotExists(connectionSource, SpecUpdataTime.class);
                    TableUtils.createTableIfNotExists(connectionSource, ProcessSpecContent.class);
                    TableUtils.createTableIfNotExists(connectionSource, ProcessSpecCondition.class);
                    TableUtils.createTableIfNotExists(connectionSource, MachineSpecHideItems.class);
                    TableUtils.createTableIfNotExists(connectionSource, Introductions.class);
                    TableUtils.createTableIfNotExists(connectionSource, Marks.class);
                    TableUtils.createTableIfNotExists(connectionSource, Machine.class);
                    TableUtils.createTableIfNotExists(connectionSource, ProcessLine.class);
                    TableUtils.createTableIfNotExists(connectionSource, StaffRecordTable.class);
                    TableUtils.createTableIfNotExists(connectionSource, StaffRepairTable.class);
                }
                catch (SQLException e){
                    // A failure here leaves the later drops or creates undone. Because the
                    // exception is caught, onUpgrade returns normally and Android still records
                    // the new version.
                    e.printStackTrace();
                }
            default:
        }
    }

    /**
     * Deletes all rows but keeps the tables, covering 25 of the 28 tables onCreate builds.
     * StaffRecordTable, StaffRepairTable and Comment are left to ClearBusinessTable. It uses the
     * connectionSource inherited from OrmLiteSqliteOpenHelper, and the first failure skips the
     * remaining tables.
     */
    public void ClearAllTable(){
        try {
            TableUtils.clearTable(connectionSource, Machine.class);
            TableUtils.clearTable(connectionSource, Series.class);
            TableUtils.clearTable(connectionSource, ProcessLine.class);
            TableUtils.clearTable(connectionSource, Category.class);
            TableUtils.clearTable(connectionSource, Pivot.class);
            TableUtils.clearTable(connectionSource, NewsTable.class);
            TableUtils.clearTable(connectionSource, CompanyHistory.class);
            TableUtils.clearTable(connectionSource, SuccessCase.class);
            TableUtils.clearTable(connectionSource, Attachment.class);
            TableUtils.clearTable(connectionSource, FileTable.class);
            TableUtils.clearTable(connectionSource, PresentSelectTable.class);
            TableUtils.clearTable(connectionSource, CompareFields.class);
            TableUtils.clearTable(connectionSource, CompareValue.class);
            TableUtils.clearTable(connectionSource, SpecUpdataTime.class);
            TableUtils.clearTable(connectionSource, ProcessSpecContent.class);
            TableUtils.clearTable(connectionSource, ProcessSpecCondition.class);
            TableUtils.clearTable(connectionSource, MachineSpecHideItems.class);
            TableUtils.clearTable(connectionSource, MachineSpecSelected.class);
            TableUtils.clearTable(connectionSource, Document_Table.class);
            TableUtils.clearTable(connectionSource, Cutting_Table.class);
            TableUtils.clearTable(connectionSource, Introductions.class);
            TableUtils.clearTable(connectionSource, Display.class);
            TableUtils.clearTable(connectionSource, Marks.class);
            TableUtils.clearTable(connectionSource, Panoramic.class);
            TableUtils.clearTable(connectionSource, BusinessFilesTable.class);
        }
        catch (SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Empties only the three tables that ClearAllTable leaves alone, so calling both empties every
     * table onCreate builds.
     */
    public void ClearBusinessTable(){
        //清空商务资料表
        try{
            TableUtils.clearTable(connectionSource, StaffRecordTable.class);
            TableUtils.clearTable(connectionSource, StaffRepairTable.class);
            TableUtils.clearTable(connectionSource, Comment.class);
        }
        catch (SQLException e){
            e.printStackTrace();
        }

    }

}
