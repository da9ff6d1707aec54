/*
 * Builds the splash content: the loading image with a transparent box on top of it, aligned to the
 * bottom, that stacks a status label above a thin progress bar. The label is bound to
 * SplashLoadingStatus, so each step message appears with no further calls.
 */
package com.obdania.fontaine.custom;

import com.jfoenix.controls.JFXProgressBar;

import de.felixroske.jfxsupport.SplashScreen;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SplashScreenCustom extends SplashScreen {


    @Override
    public Parent getParent() {
        JFXProgressBar splashProgressBar;
        Label loading;
        VBox pane;
        ImageView imageView = new ImageView(
                getClass().getResource(getImagePath()).toExternalForm());
        imageView.setFitWidth(300);
        imageView.setFitHeight(232);
        splashProgressBar = new JFXProgressBar();
        // The bar takes the image's fit width of 300, so it spans the image exactly.
        splashProgressBar.setPrefWidth(imageView.getFitWidth());
        splashProgressBar.setPrefHeight(3);
        splashProgressBar.getStylesheets().add(getClass().getResource("/style/splashProgress.css").toExternalForm());

        //本地化加载提示
        loading = new Label();
        loading.textProperty().bind(SplashLoadingStatus.msgProperty());
        loading.setStyle("-fx-text-fill: #ffffff; -fx-padding: 0 0 10 0; -fx-font-size: 16;");
        pane = new VBox();
        pane.setAlignment(Pos.BOTTOM_CENTER);
        // The bottom padding lifts the label and bar 15 px above the image's lower edge.
        pane.setStyle("-fx-background-color: transparent; -fx-padding: 0 0 15 0;");
        pane.getChildren().setAll(loading, splashProgressBar);
        final StackPane background = new StackPane();
        background.getChildren().setAll(imageView, pane);
        background.setStyle("-fx-background-color: transparent;");
        return background;
    }

    @Override
    public boolean visible() {
        return super.visible();
    }

    @Override
    public String getImagePath() {
        // getParent resolves this classpath path to load the image.
        return "/assets/LOADING.png";
    }

}
