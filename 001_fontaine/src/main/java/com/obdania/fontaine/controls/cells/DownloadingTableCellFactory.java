/*
 * Builds status cells for a download table. A record that is running, paused or verifying is shown
 * as a progress bar with speed and remaining-time labels, kept live by bindings to the record's
 * properties. Any other record, or a plain numeric status value, is shown as a text chosen from
 * the factory's label properties. Each cell listens to the status and error message of the record
 * it currently shows, redraws itself when either changes, and moves those listeners whenever it is
 * reused for another record.
 */
package com.obdania.fontaine.controls.cells;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.controls.progress.TextProgressBar;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.entity.DownloadTableItemEntity;
import com.obdania.fontaine.utils.FormatUtils;
import com.jfoenix.controls.JFXProgressBar;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.springframework.util.StringUtils;

/**
 * DownloadingTableCellFactory: 下载中状态的单元格
 */
public class DownloadingTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    /**
     * 等待状态
     */
    private final StringProperty waitingText = new SimpleStringProperty("Waiting");

    /**
     * 取消状态
     */
    private final StringProperty cancelText = new SimpleStringProperty("Canceled");

    /**
     * 错误状态
     */
    private final StringProperty errorText = new SimpleStringProperty("Error");

    /**
     * 完成状态
     */
    private final StringProperty finishedText = new SimpleStringProperty("Finished");

    /**
     * 暂停状态
     */
    private final StringProperty pauseText = new SimpleStringProperty("Paused");

    /**
     * 校验中状态
     */
    private final StringProperty verifyText = new SimpleStringProperty("Verifying");

    /**
     * 校验错误状态
     */
    private final StringProperty verifyErrorText = new SimpleStringProperty("Verification failed");

    /**
     * 剩余时间状态
     */
    private final StringProperty timeText = new SimpleStringProperty("Remains %s");


    /**
     * Each column gets fresh cells. Because the cell class is an inner class, every cell reads the
     * label texts of this one factory.
     */
    @Override
    public TableCell<S, T> call(TableColumn<S, T> param) {
        return new DownloadStatusTableCell();
    }


    private class DownloadStatusTableCell extends TableCell<S, T> {

        /**
         * These nodes are created by init() only when a record first needs the progress view, then
         * reused for every later record in this cell.
         */
        private volatile HBox box;
        private volatile JFXProgressBar progressBar;
        private volatile Label speedTxt;
        private volatile Label remainsTxt;

        /**
         * Record whose status and errMsg properties currently carry updateListener. It is compared
         * by identity to detect that the cell moved to another row.
         */
        private DownloadTableItemEntity oldItem;
        /**
         * Empty flag of the latest update, read by the listener.
         */
        private volatile boolean isEmpty = false;

        /**
         * Redraws the cell for the same record when its status or error message changes. This lets
         * the cell switch between the progress view and text without the table re-rendering the
         * row.
         */
        private final InvalidationListener updateListener =  new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // While the cell is empty the listeners stay on oldItem, so changes to that record
                // still arrive and are ignored here.
                if (isEmpty){
                    return;
                }
                updateItem((T)oldItem, isEmpty);
            }
        };

        @Override
        protected void updateItem(T item, boolean empty) {
            // Stored before anything else so the listener sees the current empty state.
            isEmpty = empty;
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
                setText(null);
            } else {
                boolean errStyle = false;
                Integer status = null;
                String errMsg = null;
                if (item instanceof DownloadTableItemEntity) {

                    final DownloadTableItemEntity record = (DownloadTableItemEntity) item;
                    // Listeners move only when the record changes, so repeated updates of the same
                    // record never register them twice.
                    if (oldItem != record) {
                        if (oldItem != null) {
                            oldItem.statusProperty().removeListener(updateListener);
                            oldItem.errMsgProperty().removeListener(updateListener);
                        }
                        oldItem = record;
                        record.statusProperty().addListener(updateListener);
                        record.errMsgProperty().addListener(updateListener);
                    }

                    if (!StringUtils.isEmpty(record.getErrMsg())) {
                        errMsg = record.getErrMsg();
                    }
                    // 下载中 / 暂停 / 校验中 显示进度条
                    if (record.getStatus() == FileTaskStatus.RUNNING
                            || record.getStatus() == FileTaskStatus.PAUSED
                            || record.getStatus() == FileTaskStatus.VERIFYING) {

                        // init properties
                        if (null == progressBar) {
                            // Checked again under the lock so two threads cannot both build the
                            // nodes; the fields are volatile for this check.
                            synchronized (this) {
                                if (null == progressBar) {
                                    init();
                                }
                            }
                        }

                        // 进度条
                        progressBar.progressProperty().unbind();
                        // The bar was unbound just above because setting a bound property throws.
                        // A total of zero or less has no ratio, so -1 makes the bar indeterminate.
                        if (record.getTotalSize() <= 0) {
                            progressBar.setProgress(-1);
                        } else {
                            // Ratio of downloaded to total bytes, capped at 1: 250 of 1000 gives
                            // 0.25, and 1200 of 1000 gives 1.0.
                            DoubleBinding doubleBinding = Bindings.createDoubleBinding(() -> {
                                double p = ((double) record.getDownloadSize() / (double) record.getTotalSize());
                                return p > 1.0 ? 1.0 : p;
                            }, record.downloadSizeProperty(), record.totalSizeProperty());
                            progressBar.progressProperty().bind(doubleBinding);
                            GUIUtils.attachEmptyListener(doubleBinding);
                            GUIUtils.attachEmptyListener(record.downloadSizeProperty());
                            GUIUtils.attachEmptyListener(record.totalSizeProperty());
                        }

                        // Both labels are unbound before either branch sets or binds their text
                        // again, since a bound label text cannot be set.
                        speedTxt.textProperty().unbind();
                        remainsTxt.textProperty().unbind();

                        // While paused, the bar keeps whatever progress was set or bound above.
                        if (record.getStatus() == FileTaskStatus.PAUSED) {
                            remainsTxt.setText("");
                            speedTxt.setText(getPauseText());
                        } else if (record.getStatus() == FileTaskStatus.VERIFYING) {
                            remainsTxt.setText("");
                            speedTxt.setText(getVerifyText());
                            speedTxt.setPrefWidth(80);
                            // Unbound again because the branch above may have bound it to the
                            // ratio; verification shows an indeterminate bar instead.
                            progressBar.progressProperty().unbind();
                            progressBar.setProgress(-1);
                        } else {
                            // 速率
                            StringBinding speedBind = Bindings.createStringBinding(()-> {
                                return FormatUtils.humanReadableSize(record.getSpeed()) + "/s";
                            }, record.speedProperty());
                            // 剩余时间
                            StringBinding remainsTimeBind = Bindings.createStringBinding(() -> {
                                // The binding also depends on total size and speed, so it is
                                // recomputed when either changes, not only when the remaining
                                // seconds do.
                                long secondsRemains = record.getRemainsSeconds();
                                // A negative estimate shows a placeholder instead of a time.
                                if (secondsRemains < 0) {
                                    return "--:--:--";

                                }
                                String time = FormatUtils.remainsTimeFormat(secondsRemains);
                                // The time text is a format pattern whose %s receives the
                                // formatted time, as in "Remains %s".
                                return String.format(getTimeText(), time);
                            }, record.remainsSecondsProperty(),
                                    record.totalSizeProperty(),
                                    record.speedProperty());
                            remainsTxt.textProperty().bind(remainsTimeBind);
                            speedTxt.textProperty().bind(speedBind);
                            GUIUtils.attachEmptyListener(speedBind);
                            GUIUtils.attachEmptyListener(record.speedProperty());
                            GUIUtils.attachEmptyListener(remainsTimeBind);
                            GUIUtils.attachEmptyListener(record.remainsSecondsProperty());
                        }
                        // The text is cleared further down because status is still null on this
                        // path.
                        setGraphic(box);
                    } else {
                        status = record.getStatus();
                    }
                } else if (item instanceof Number) {
                    // A numeric item is a bare status value: it gets text only, with no listeners
                    // and no error message.
                    status = ((Number) item).intValue();
                }
                if (null != status) {
                    setGraphic(null);
                    if (status == FileTaskStatus.CANCELED) {
                        setText(getCancelText());
                    } else if (status == FileTaskStatus.FINISHED) {
                        setText(getFinishedText());
                    } else if (status >= FileTaskStatus.ERROR && status < FileTaskStatus.FINISHED) {
                        String errTxt = status >= FileTaskStatus.VERIFY_FAILED ? getVerifyErrorText() : getErrorText();
                        // A non-empty error message from the record is appended, as in "Error:
                        // <message>".
                        if (errMsg != null) {
                            errTxt = errTxt + ": " + errMsg;
                        }
                        errStyle = true;
                        setText(errTxt);
                    } else {
                        // Any status not matched above shows the waiting text.
                        setText(getWaitingText());
                    }
                } else {
                    setText(null);
                }

                // The style is set on every non-empty update so that a reused cell does not keep
                // the error color.
                if (errStyle) {
                    setStyle("-fx-text-fill: #EF5852;");
                } else {
                    setStyle("-fx-text-fill: #666666;");
                }
            }
        }

        /**
         * Builds the progress view once per cell: progress bar, speed label and time label in a
         * row. The minimum widths keep the labels from shrinking when their text is short.
         */
        private void init() {
            HBox box = new HBox();
            box.setSpacing(5);
            box.setAlignment(Pos.CENTER_LEFT);
            box.getStyleClass().add("download-status");
            TextProgressBar progressBar = new TextProgressBar();
            progressBar.getStyleClass().add("download-bar");
            Label speedTxt = new Label();
            Label remainsTxt = new Label();
            box.getChildren().setAll(progressBar, speedTxt, remainsTxt);
            this.box = box;
            this.progressBar = progressBar;
            this.remainsTxt = remainsTxt;
            this.speedTxt = speedTxt;
            speedTxt.setMinWidth(62);
            remainsTxt.setMinWidth(100);
        }
    }

    /**
     * Label texts are read when a cell updates, so a new value appears in existing cells only
     * after their next update.
     */
    public String getWaitingText() {
        return waitingText.get();
    }

    public StringProperty waitingTextProperty() {
        return waitingText;
    }

    public void setWaitingText(String waitingText) {
        this.waitingText.set(waitingText);
    }

    public String getCancelText() {
        return cancelText.get();
    }

    public StringProperty cancelTextProperty() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText.set(cancelText);
    }

    public String getErrorText() {
        return errorText.get();
    }

    public StringProperty errorTextProperty() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText.set(errorText);
    }

    public String getFinishedText() {
        return finishedText.get();
    }

    public StringProperty finishedTextProperty() {
        return finishedText;
    }

    public void setFinishedText(String finishedText) {
        this.finishedText.set(finishedText);
    }

    public String getPauseText() {
        return pauseText.get();
    }

    public StringProperty pauseTextProperty() {
        return pauseText;
    }

    public void setPauseText(String pauseText) {
        this.pauseText.set(pauseText);
    }

    public String getVerifyText() {
        return verifyText.get();
    }

    public StringProperty verifyTextProperty() {
        return verifyText;
    }

    public void setVerifyText(String verifyText) {
        this.verifyText.set(verifyText);
    }

    public String getVerifyErrorText() {
        return verifyErrorText.get();
    }

    public StringProperty verifyErrorTextProperty() {
        return verifyErrorText;
    }

    public void setVerifyErrorText(String verifyErrorText) {
        this.verifyErrorText.set(verifyErrorText);
    }

    /**
     * Used as a String.format pattern and needs one %s for the remaining time.
     */
    public String getTimeText() {
        return timeText.get();
    }

    public StringProperty timeTextProperty() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText.set(timeText);
    }
}
