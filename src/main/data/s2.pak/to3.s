8stage=3
M/s3.pak
6/3.s
