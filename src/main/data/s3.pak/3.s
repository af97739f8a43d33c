stage3:
H第三关,0
3/3.m,/t3.png
W/bg3.png,40,20
03,1
<9,l,6,4
I
